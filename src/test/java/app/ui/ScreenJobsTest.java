/*
 * Robolectric tests that run each main screen job from MainActivity, on a virtual or broker
 * account, against the LocalServers stub servers. Each checks the toast or dialog text, the
 * current tab, and the state persisted through service(). TradingServiceJobsTest.sessionTime is
 * static and so is shared across tests; the evening plan test moves it, and the @After method puts
 * it back to 10:00. Tests marked @Config install the MorningSession and TradingToday shadows and
 * instrument the model package. Two private helpers walk the view tree depth-first to find the
 * chart and its label.
 */
package app.ui;

import static app.ui.UiJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import app.order.recovery.TradingService;
import app.order.recovery.TradingServiceJobsTest;
import app.order.recovery.TradingServiceJobsTest.MorningSession;
import app.order.recovery.TradingServiceJobsTest.TradingToday;
import app.realtime.RealtimeController;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.Position;

import java.time.LocalTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServers;
import stubserver.MarketState;

/** The screens' main jobs, worked from MainActivity on the virtual account and the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    @After
    public void morningAgain() {
        // The static value outlives a single test, so without this reset a later test would still
        // run at 20:30.
        TradingServiceJobsTest.sessionTime = LocalTime.of(10, 0);
    }


    @Test
    public void virtualInvestingStartsFromTheAccountForm() throws Exception {
        MainActivity activity = start();
        click(screen(activity), "계좌");
        select(spinner(screen(activity), "투자 모드"), 0);
        field(screen(activity), "가상 투자금").setText("20000000");
        click(screen(activity), "가상투자 시작");
        await(() -> "가상투자를 시작합니다.".equals(toast()));
        // A successful start returns the activity to tab 0.
        assertEquals(0, activity.currentTab);
        assertTrue(service().configStore.loadConfig().isVirtual());
        // The snapshot cash equals the 20,000,000 typed into the form.
        assertEquals(20_000_000L, service().loadSnapshot().cash);
    }

    @Test
    public void brokerLoginConnectsThePaperAccountAgainstItsServer() throws Exception {
        MainActivity activity = start();
        // Broker index 1 with an app key, secret and account number, filled and submitted by the
        // helper.
        connectAccount(activity, 1, "PSapp-key-0001", "secret-0123456789abcdef", "50123456");
        assertTrue(dialogShows("증권사 데이터 이용 안내"));
        // The data-use notice must be accepted before the connection continues.
        positive(ShadowDialog.getLatestDialog());
        await(() -> toast() != null && toast().startsWith("모의 계좌"));
        assertEquals(0, activity.currentTab);
        assertEquals("연결됨", service().database.getAppState("account_connection_status"));
        // The saved config records the paper mode that the login used.
        assertEquals(AccountConfig.Mode.PAPER, service().configStore.loadConfig().mode);
    }

    @Test
    public void orderReceiptCheckShowsTheSummary() throws Exception {
        TradingService service = virtualAccount(OperationMode.MANUAL);
        // an order sent whose receipt the broker has not confirmed yet
        service.database.recordOrderAudit("WAIT", service.accountKey(), "BUY", "005930", 1, 60000, "LIMIT-KRX", "VIRTUAL", "SUBMITTING", "", "", "수동", "");
        MainActivity activity = start();
        activity.tabs[2].performClick();
        click(screen(activity), "접수 확인");
        await(() -> dialogShows("주문 접수 확인"));
        Button again = find(dialogView(), Button.class, "다시 확인");
        // The summary text is the first child of the row holding the retry button; each order line
        // starts after a newline, so the test checks the order line and the waiting status as
        // separate lines.
        String shown = ((TextView) ((android.view.ViewGroup) again.getParent()).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("\n005930 매수 1주 · ") && shown.contains("\n증권사 접수 여부 확인 대기"));
    }

    /** The KB open-order path stands blank in the first commit, so the query reaches no endpoint and fails. */
    @Test
    public void kbUnfilledOrderQueryReportsTheBrokerFailure() throws Exception {
        // The stub servers must run before a real-mode broker config is saved.
        stubserver.LocalServers.start();
        service().saveAccountConfig(new AccountConfig(AccountConfig.Broker.KB, AccountConfig.Mode.REAL,
                "kbAppKey000001", "kbAppSecret012345678901", "8812345601", ""));
        MainActivity activity = start();
        activity.tabs[2].performClick();
        click(screen(activity), "미체결 조회");
        await(() -> dialogShows("처리 실패"));
        // After the failure the tab still shows its query button, so the screen stays usable.
        assertNotNull(find(screen(activity), Button.class, "미체결 조회"));
    }

    @Test
    public void virtualResetKeepsTheChosenBrokerAndMode() throws Exception {
        virtualAccount(OperationMode.MANUAL);
        MainActivity activity = start();
        click(screen(activity), "계좌");
        select(spinner(screen(activity), "증권사"), 1);
        // Mode index 0 is virtual, so the reset below keeps a virtual account with the new fund.
        select(spinner(screen(activity), "투자 모드"), 0);
        field(screen(activity), "가상 투자금").setText("5000000");
        click(screen(activity), "가상계좌 초기화");
        positive(ShadowDialog.getLatestDialog());
        AccountConfig saved = service().configStore.loadConfig();
        assertTrue(saved.isVirtual());
        // Cash equals the 5,000,000 entered before the reset.
        assertEquals(5_000_000L, service().loadSnapshot().cash);
    }

    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void manualOrderPanelQuotesAndBuys() throws Exception {
        virtualAccount(OperationMode.MANUAL);
        MainActivity activity = start();
        orderOneShare(activity, "005930");
        assertTrue(dialogShows("매수 주문 확인"));
        positive(ShadowDialog.getLatestDialog());
        await(() -> dialogShows("주문 결과"));
        Position held = null;
        // The loop keeps the last position with the ticker; held stays null if none was bought.
        for (Position p : service().loadSnapshot().positions) if (p.ticker.equals("005930")) held = p;
        assertNotNull(held);
        assertEquals(1L, held.quantity);
    }

    /** LS hands back its own quote block (price in "price"); the order check after the order reads LS's open orders. */
    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void manualOrderPanelQuotesAndBuysOnAnLsAccount() throws Exception {
        LocalServers.start();
        service().saveAccountConfig(new AccountConfig(AccountConfig.Broker.LS, AccountConfig.Mode.REAL,
                "lsAppKey00001", "lsAppSecret012345678901", "5512345601", ""));
        // The manual operating mode is saved with the current trading horizon left as it is.
        service().saveOperationMode(OperationMode.MANUAL, service().getTradingHorizon());
        MainActivity activity = start();
        orderOneShare(activity, "005930");
        // The price field is filled from the broker's quote block, so a positive value shows the
        // quote was read.
        long price = Long.parseLong(field(screen(activity), "주문가격").getText().toString());
        assertTrue(price > 0);
        assertTrue(dialogShows("매수 주문 확인"));
        positive(ShadowDialog.getLatestDialog());
        await(() -> dialogShows("주문 결과"));
        boolean received = false;
        // The order list is locked while it is read, because it is locked the same way wherever
        // server threads append to it.
        synchronized (LocalServers.state()) {
            // received becomes true if any order matches this broker, the ticker and the exact
            // quoted price.
            for (MarketState.Order o : LocalServers.state().orders) received |= o.broker.equals("LS") && o.code.equals("005930") && o.price == price;
        }
        assertTrue(received);
        // Four seconds let the follow-up check of open orders run; the result dialog must still be
        // the one showing afterwards.
        run(4000);
        // no "주문 접수 후 조회 지연"
        assertTrue(dialogShows("주문 결과"));
    }

    @Test
    public void marketRefreshAndRecommendationAnalysisReport() throws Exception {
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        click(screen(activity), "시장정보 갱신");
        await(() -> "시장정보를 갱신했습니다.".equals(toast()));
        // Refreshing market data leaves the user on tab 0.
        assertEquals(0, activity.currentTab);
        activity.tabs[1].performClick();
        click(screen(activity), "분석 실행");
        await(() -> toast() != null && toast().startsWith("추천종목분석 "));
        // The toast puts the analysis count between its prefix and the trailing "종목".
        assertTrue(toast(), toast().endsWith("종목"));
        assertTrue(!service().getScanResults().isEmpty());
    }

    @Test
    public void autoTradingStartsAndStops() throws Exception {
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        click(screen(activity), "자동매매 시작");
        assertTrue(dialogShows("자동매매를 시작할까요?"));
        positive(ShadowDialog.getLatestDialog());
        assertEquals("자동매매를 시작했습니다.", toast());
        assertTrue(service().isAutoTradeEnabled());
        // getNextStartedService takes started intents in order, so this call reads the start
        // action and the next one reads the stop action.
        assertEquals("com.avs.aaa.AUTO_TRADE_START", org.robolectric.Shadows.shadowOf(activity).getNextStartedService().getAction());
        click(screen(activity), "자동매매 중지");
        assertTrue(!service().isAutoTradeEnabled());
        assertEquals("com.avs.aaa.AUTO_TRADE_STOP", org.robolectric.Shadows.shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void planRefreshRegeneratesThePlan() throws Exception {
        // in the evening: a plan made after the open must first pass the opening-data check of that day
        TradingServiceJobsTest.sessionTime = LocalTime.of(20, 30);
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        activity.tabs[3].performClick();
        click(screen(activity), "계획 갱신");
        // At 20:30 the refresh yields an off-hours reference plan and leaves the user on tab 3.
        await(() -> toast() != null && toast().startsWith("장외 참고계획"));
        assertEquals(3, activity.currentTab);
        assertNotNull(find(screen(activity), Button.class, "계획 갱신"));
    }

    @Test
    public void watchlistSearchOpensTheStockWithItsChartAndIndicators() throws Exception {
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        activity.tabs[1].performClick();
        click(screen(activity), "관심종목");
        click(screen(activity), "종목 추가");
        field(dialogView(), "종목명 또는 코드").setText("삼성전자");
        click(dialogView(), "종목 검색");
        // The expected button label is the service's first search match followed by two spaces and
        // "+".
        String match = service().searchStocks("삼성전자").get(0) + "  +";
        await(() -> find(dialogView(), Button.class, match) != null);
        click(dialogView(), match);
        await(() -> "삼성전자 관심종목에 등록했습니다.".equals(toast()));
        assertTrue(service().database.isWatchlisted("005930"));
        ((android.view.View) find(screen(activity), TextView.class, "삼성전자").getParent().getParent()).performClick();
        run(200);
        assertEquals("005930", activity.currentQuery);
        // 거래대금 is the server's day value in won: the price times the day's volume
        com.jalrorio.mobile.model.ScanResult added = service().database.loadWatchlist().get(0);
        // Example: a price of 70,000 and a volume of 1,000 give 70,000,000, formatted and followed
        // by "원".
        assertNotNull(find(screen(activity), TextView.class, activity.formatKoreanAmount(added.price * added.volume) + "원"));
        // the chart section is built after the first draw, which Robolectric leaves to the test
        screen(activity).getViewTreeObserver().dispatchOnDraw();
        await(() -> find(screen(activity), Button.class, "지표") != null);
        // The loading text also begins with "일봉", so chartLabel would return it unless loading has
        // finished first.
        await(() -> find(screen(activity), TextView.class, "일봉 불러오는 중") == null);
        String label = chartLabel(screen(activity));
        assertTrue(label, label.matches("일봉 최근 [0-9]+개 구간"));
        click(screen(activity), "지표");
        // Only RSI is unchecked; MACD, volume and moving averages keep their state, and the trend
        // line stays off.
        find(dialogView(), android.widget.CheckBox.class, "RSI 14 · Signal 9").setChecked(false);
        positive(ShadowDialog.getLatestDialog());
        app.chart.ChartOptions options = chart(screen(activity)).getOptions();
        assertTrue(options.macd && options.volume && options.movingAverages);
        assertTrue(!options.rsi && !options.trendLine);
    }

    /**
     * Searches depth-first and returns the first ChartView in pre-order, or null when the tree has
     * none.
     */
    private static app.chart.ChartView chart(android.view.View view) {
        if (view instanceof app.chart.ChartView) return (app.chart.ChartView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                app.chart.ChartView found = chart(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first TextView in pre-order whose text starts with "일봉", or null when there is
     * none.
     */
    private static String chartLabel(android.view.View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("일봉")) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String found = chartLabel(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void updateCheckDownloadsTheVerifiedApk() throws Exception {
        MainActivity activity = start();
        click(screen(activity), "설정");
        stubserver.LocalServers.state().latestVersion = "11.5";
        // With version code 270 the screen reports it is current; raising the code to 272 below
        // makes it offer 11.7.
        stubserver.LocalServers.state().latestVersionCode = 270;
        click(screen(activity), "업데이트 확인");
        await(() -> find(screen(activity), TextView.class, "최신 버전입니다") != null);
        stubserver.LocalServers.state().latestVersion = "11.7";
        stubserver.LocalServers.state().latestVersionCode = 272;
        click(screen(activity), "업데이트 확인");
        await(() -> find(screen(activity), TextView.class, "신버전 11.7 사용 가능") != null);
        positive(ShadowDialog.getLatestDialog());
        await(() -> find(screen(activity), TextView.class, "설치 권한 허용 후 자동으로 설치 화면을 엽니다") != null);
        // The downloaded file's path is kept in preferences; the empty default names no file, so
        // its length is 0 and the assertion fails.
        java.io.File apk = new java.io.File(activity.accountSession.prefs.getString("pending_apk", ""));
        assertTrue(apk.length() > 0);
        // Installing needs the unknown-sources permission, so the settings screen is started for a
        // result.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void operationSettingsSaveTheModeAndLimits() throws Exception {
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        click(screen(activity), "설정");
        // The spinner entries follow the enum order, so the ordinal selects MANUAL.
        select(spinner(screen(activity), "운용 방식"), OperationMode.MANUAL.ordinal());
        // The field is the second child of the row holding the label.
        android.widget.EditText maxPositions = (android.widget.EditText) ((android.view.ViewGroup) find(screen(activity), TextView.class, "최대 보유 종목 수").getParent()).getChildAt(1);
        maxPositions.setText("0");
        click(screen(activity), "운용 설정 저장");
        // A value of 0 is outside 1 to 30, so the save is refused.
        assertEquals("최대 보유 종목 수는 1~30개입니다.", toast());
        // The mode chosen on the same form stays AI, so one invalid limit stops the whole save.
        assertEquals(OperationMode.AI, service().currentOperationMode());
        maxPositions.setText("12");
        click(screen(activity), "운용 설정 저장");
        assertEquals("운용 설정이 저장되어 다음 주문계획부터 반영됩니다.", toast());
        assertEquals(OperationMode.MANUAL, service().currentOperationMode());
        assertEquals(12, service().getAutoTradeSettings().maxPositions);
    }

    @Test
    public void themeChoiceIsStoredAndApplied() throws Exception {
        MainActivity activity = start();
        click(screen(activity), "설정");
        select(spinner(screen(activity), "테마"), 0);
        click(screen(activity), "테마 적용");
        assertEquals("다크 테마를 적용합니다.", toast());
        // The choice is stored under color_mode in the app's UI preferences.
        assertEquals("DARK", RuntimeEnvironment.getApplication().getSharedPreferences("avs_platform_ui", 0).getString("color_mode", ""));
    }

    @Test
    public void realtimeLoopPollsRefreshesAndSchedulesTheNextRound() throws Exception {
        TradingService service = virtualAccount(OperationMode.MANUAL);
        buy("005930", 1);
        MainActivity activity = start();
        // The quotes are cleared so that a quote for 005930 afterwards can only come from the
        // loop.
        service.quotes.clear();
        long before = service.updateCounter.get();
        RealtimeController controller = new RealtimeController(activity);
        // run() is called directly; the await below waits until the round reports it is no longer
        // running.
        controller.run();
        await(() -> !controller.running);
        assertTrue(service.quotes.containsKey("005930"));
        assertTrue(service.updateCounter.get() > before);
        // A pending callback for the controller on the main handler shows the next round is
        // scheduled.
        assertTrue(activity.mainHandler.hasCallbacks(controller));
    }
}
