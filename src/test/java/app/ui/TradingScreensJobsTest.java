/*
 * Robolectric tests that open MainActivity against the local stub servers and work its
 * recommendation, holdings, plan and results tabs by their visible text, as a user would. Each
 * test first prepares the shared TradingService through the UiJobs helpers (a virtual account,
 * optionally scanned), then calls open(), clicks a tab and drives dialogs. It checks the result
 * both on screen and in the service or its database. Some tests install the MorningSession and
 * TradingToday shadows or change the static session time, which the @After method resets. The
 * private helpers walk the view tree depth-first and return the first match.
 */
package app.ui;

import static app.ui.UiJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.chart.ChartView;
import app.order.recovery.TradingService;
import app.order.recovery.TradingServiceJobsTest;
import app.order.recovery.TradingServiceJobsTest.MorningSession;
import app.order.recovery.TradingServiceJobsTest.TradingToday;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.ScanResult;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServers;
import stubserver.MarketState;

/** Tabs 1 to 4 worked from MainActivity on the virtual account: lists, detail and chart, holdings, orders, plan. */
@RunWith(RobolectricTestRunner.class)
public class TradingScreensJobsTest {
    /**
     * Puts the shared static session time back to 10:00 after every test, because one test moves
     * it to 20:30 and the static would otherwise carry into later tests in the same run.
     */
    @After
    public void morningAgain() {
        TradingServiceJobsTest.sessionTime = LocalTime.of(10, 0);
    }


    /**
     * Loads fundamentals on a fresh virtual account so scan results exist. The emptiness check
     * makes later get(0) calls fail here with a clear cause instead of an index error.
     */
    private static TradingService scanned(OperationMode mode) throws Exception {
        TradingService service = virtualAccount(mode);
        service.loadFundamentals();
        assertFalse(service.getScanResults().isEmpty());
        return service;
    }

    @Test
    public void recommendationsFilterSortRankAndStar() throws Exception {
        TradingService service = scanned(OperationMode.AI);
        MainActivity activity = open();
        // Waits until the activity's refresh flag clears, so the list compared below is the
        // settled one.
        await(() -> !activity.refreshing2);
        activity.tabs[1].performClick();
        List<ScanResult> all = service.getScanResults();
        // With the default filters, every scan result has a card.
        assertEquals(all.size(), activity.visibleTickerList.size());
        // The sort spinner is found by its first item; position 1 orders by change rate. Starting
        // from Double.MAX_VALUE lets the first card pass, and each later card must be no higher
        // than the one before.
        select(spinnerWith(screen(activity), "AVS 점수순"), 1);
        double last = Double.MAX_VALUE;
        for (String ticker : activity.visibleTickerList) {
            double change = result(all, ticker).changeRate;
            assertTrue(change <= last);
            last = change;
        }
        // Bucket filter position 1 keeps only 단기 results, and the header count must match the
        // cards shown.
        select(spinnerWith(screen(activity), "전체"), 1);
        for (String ticker : activity.visibleTickerList) assertEquals("단기", result(all, ticker).bucket);
        int shortTerm = activity.visibleTickerList.size();
        // Zero short-term cards gives the empty label instead of the counted header.
        assertNotNull(find(screen(activity), TextView.class, shortTerm == 0 ? "추천종목 없음" : "단기 추천종목 " + shortTerm + "개"));
        select(spinnerWith(screen(activity), "전체"), 0);
        // a card's volume is the server's share count, read without 원
        long volume = result(all, activity.visibleTickerList.get(0)).volume;
        // Below 10,000 shares the full count is grouped, for example 9,876 shows "거래량 9,876".
        // Otherwise integer division by 10,000 adds 만, so 1,234,567 shows "거래량 123만".
        assertNotNull(find(screen(activity), TextView.class, "거래량 " + (volume < 10_000 ? String.format(java.util.Locale.KOREA, "%,d", volume)
                : String.format(java.util.Locale.KOREA, "%,d만", volume / 10_000))));

        click(screen(activity), "순위 기준");
        assertTrue(dialogShows("추천종목 순위 산정 기준"));
        String ranking = String.valueOf(shadowOf(alert()).getMessage());
        // (?s) lets .* cross lines. The short-term figure in the ranking message must equal the
        // count the filter just showed.
        assertTrue(ranking, ranking.matches("(?s)최근 추천종목분석\n전체 조회 .* · 시총 기준 미달 [0-9]+\n.*\n단기 " + shortTerm + " · 중기 [0-9]+ · 장기 [0-9]+ · 알파 바이퍼 [0-9]+\n.*"));
        click(screen(activity), "수집 대기열");
        assertNotNull(textStarting(dialogView(), "자료 수집 대기 "));

        // Taken before starring, because the watchlist filter replaces the visible list.
        String first = activity.visibleTickerList.get(0);
        // find returns the first shown ☆ in tree order, which the test takes to be the first
        // card's star.
        find(screen(activity), TextView.class, "☆").performClick();
        assertEquals(result(all, first).name + " 관심종목에 등록했습니다.", toast());
        assertTrue(service.database.isWatchlisted(first));
        click(screen(activity), "관심종목");
        // The watchlist filter now shows exactly the starred ticker.
        assertEquals(List.of(first), activity.visibleTickerList);
        // Unstarring removes it from the database and leaves the empty watchlist label.
        find(screen(activity), TextView.class, "★").performClick();
        assertFalse(service.database.isWatchlisted(first));
        assertNotNull(find(screen(activity), TextView.class, "관심종목 없음"));
    }

    /**
     * Covers both paths of adding to the watchlist: a code already in the scan results and a
     * listed code the app must fetch.
     */
    @Test
    public void watchlistAddsAScanResultOrFetchesAnotherListedCode() throws Exception {
        TradingService service = scanned(OperationMode.AI);
        ScanResult scannedOne = service.getScanResults().get(0);
        String other = null;
        // Keeps the last instrument code with no scan result. It stays null only if every
        // instrument was scanned, which the assertion below catches.
        for (String code : LocalServers.state().instruments.keySet()) {
            if (result(service.getScanResults(), code) == null) other = code;
        }
        assertNotNull(other);
        MainActivity activity = open();
        activity.tabs[1].performClick();
        click(screen(activity), "관심종목");
        for (String code : new String[]{scannedOne.ticker, other}) {
            click(screen(activity), "종목 추가");
            field(dialogView(), "종목명 또는 코드").setText(code);
            click(dialogView(), "종목 검색");
            // Search results are buttons labelled with the code, two spaces and a plus.
            await(() -> find(dialogView(), Button.class, code + "  +") != null);
            click(dialogView(), code + "  +");
            // Waits for both the database row and the dialog closing, so the next iteration's add
            // dialog is the latest dialog.
            await(() -> service.database.isWatchlisted(code) && !ShadowDialog.getLatestDialog().isShowing());
        }
        List<ScanResult> watched = service.database.loadWatchlist();
        // The scanned entry keeps its score. The fetched one gets the 관심 bucket, a placeholder
        // reason and a fetched price above zero.
        assertTrue(result(watched, scannedOne.ticker).score > 0);
        assertEquals("관심", result(watched, other).bucket);
        assertEquals("직접 등록 · 추천 분석 전", result(watched, other).reason);
        assertTrue(result(watched, other).price > 0);
        assertEquals(2, activity.visibleTickerList.size());
    }

    /**
     * Opens a stock's detail from its card, then checks each chart interval by bar spacing, the
     * minute picker, zoom and reset calls, and the full-screen copy.
     */
    @Test
    public void stockDetailShowsInsightAndEveryChartInterval() throws Exception {
        TradingService service = scanned(OperationMode.AI);
        MainActivity activity = open();
        activity.tabs[1].performClick();
        ScanResult shown = result(service.getScanResults(), activity.visibleTickerList.get(0));
        ((View) find(screen(activity), TextView.class, "☆").getParent().getParent()).performClick();
        run(200);
        assertEquals(shown.ticker, activity.currentQuery);
        await(() -> find(screen(activity), TextView.class, "52주 최고") != null);
        // Runs the view tree's on-draw listeners, after which the chart controls such as 전체
        // appear.
        screen(activity).getViewTreeObserver().dispatchOnDraw();
        await(() -> find(screen(activity), Button.class, "전체") != null);
        ChartView chart = chart(screen(activity));
        // the bars' mean spacing in days tells the interval apart
        String[][] steps = {{"일", "일봉", "1"}, {"주", "주봉", "6"}, {"월", "월봉", "27"}, {"년", "년봉", "360"}};
        for (String[] step : steps) {
            click(screen(activity), step[0]);
            awaitLabel(activity, step[1]);
            List<com.jalrorio.mobile.model.PriceCandle> bars = chart.getCandles();
            // The mean gap is the days from the first to the last bar divided by the bar count
            // minus one. A single bar gives 0/0 = NaN, which fails the range check.
            double spacing = java.time.temporal.ChronoUnit.DAYS.between(day(bars.get(0)), day(bars.get(bars.size() - 1))) / (double) (bars.size() - 1);
            assertTrue(step[1] + " " + spacing, spacing >= Double.parseDouble(step[2]) && spacing < Double.parseDouble(step[2]) * 2);
        }
        // the oldest year is whole: it opens at the open of its first trading day in January
        com.jalrorio.mobile.model.PriceCandle oldest = chart.getCandles().get(0);
        // A yearly bar's date maps to 1 January through day(). The loop advances to the first
        // trading day, whose opening price the oldest yearly candle must carry.
        java.time.LocalDate january = day(oldest);
        while (!LocalServers.state().isTradingDay(january)) january = january.plusDays(1);
        assertEquals(LocalServers.state().dayBar(shown.ticker, january, LocalServers.state().now())[0], oldest.open);
        click(screen(activity), "1분 ▾");
        AlertDialog picker = alert();
        // Item 2 of the interval picker is 5분.
        picker.getListView().performItemClick(null, 2, 2);
        run(100);
        awaitLabel(activity, "5분");
        // Minute bars carry a 12-character date, longer than the 8 characters of a daily bar.
        assertEquals(12, chart.getCandles().get(0).date.length());
        // Reports the chart page as loaded; the zoom and reset calls below are then checked as
        // evaluated script.
        shadowOf(chart.webView).getWebViewClient().onPageFinished(chart.webView, ChartView.CHART_URL);
        click(screen(activity), "+");
        // + zooms by 1.25 and − by its reciprocal, 0.8. Each call is guarded on window.AvsChart
        // existing.
        assertEquals("window.AvsChart && window.AvsChart.zoom(1.25)", shadowOf(chart.webView).getLastEvaluatedJavascript());
        click(screen(activity), "초기화");
        assertEquals("window.AvsChart && window.AvsChart.clearCrosshair()", shadowOf(chart.webView).getLastEvaluatedJavascript());

        click(screen(activity), "전체");
        Dialog full = ShadowDialog.getLatestDialog();
        View fullView = full.getWindow().getDecorView();
        assertNotNull(find(fullView, TextView.class, "전체 차트"));
        // The full-screen dialog holds a second ChartView with the same candles. Its own
        // page-loaded call is needed before its buttons are checked.
        ChartView copy = chart(fullView);
        assertEquals(chart.getCandles().size(), copy.getCandles().size());
        shadowOf(copy.webView).getWebViewClient().onPageFinished(copy.webView, ChartView.CHART_URL);
        click(fullView, "-");
        assertEquals("window.AvsChart && window.AvsChart.zoom(0.8)", shadowOf(copy.webView).getLastEvaluatedJavascript());
        click(fullView, "×");
        assertFalse(full.isShowing());
    }

    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void holdingsRefreshAndBuyAndSellFromAHolding() throws Exception {
        TradingService service = virtualAccount(OperationMode.MANUAL);
        // Bought before the screen opens, so the 잔고 갱신 refresh finds three shares.
        buy("005930", 3);
        MainActivity activity = open();
        activity.tabs[2].performClick();
        click(screen(activity), "잔고 갱신");
        await(() -> "가상투자 잔고를 갱신했습니다.".equals(toast()));
        assertNotNull(find(screen(activity), TextView.class, "005930 · 3주"));
        // a live quote updates the card from the holding's cost and keeps its average price and labels
        service.pollRealtime();
        activity.refreshMarketQuotes();
        Position p = position(service, "005930");
        long price = service.quotes.get("005930").price;
        assertNotNull(find(screen(activity), TextView.class, "현재 " + activity.formatWon(price) + "  ·  평단 " + activity.formatWon(p.averagePrice)));
        assertNotNull(find(screen(activity), TextView.class, String.format(java.util.Locale.KOREA, "%+.2f%%", (price * 3 - p.purchaseAmount) * 100.0 / p.purchaseAmount)));
        assertNotNull(find(screen(activity), TextView.class, "평가 " + activity.formatWon(price * 3)));

        // An added buy passes two dialogs, quantity then confirmation, and 3 + 2 leaves five
        // shares.
        click(screen(activity), "추가매수");
        assertTrue(dialogShows("추가 매수"));
        field(dialogView(), "수량").setText("2");
        positive(ShadowDialog.getLatestDialog());
        assertTrue(dialogShows("매수 주문 확인"));
        positive(ShadowDialog.getLatestDialog());
        await(() -> dialogShows("주문 결과"));
        assertEquals(5L, held(service, "005930"));

        // Waits for the card to show five shares before selling, so 전량 reads the new quantity.
        await(() -> find(screen(activity), TextView.class, "005930 · 5주") != null);
        click(screen(activity), "즉시매도");
        field(dialogView(), "수량").setText("1");
        // 전량 overwrites the typed 1 with the full five held.
        click(dialogView(), "전량");
        assertEquals("5", field(dialogView(), "수량").getText().toString());
        positive(ShadowDialog.getLatestDialog());
        assertTrue(dialogShows("매도 주문 확인"));
        positive(ShadowDialog.getLatestDialog());
        await(() -> dialogShows("주문 결과"));
        assertEquals(0L, held(service, "005930"));
    }

    /**
     * Uses an instrument outside the scan results, so its market name must come from the
     * instrument list.
     */
    @Test
    public void holdingListRowsNameTheMarketAndKeepTheirLabels() throws Exception {
        TradingService service = scanned(OperationMode.MANUAL);
        String other = null;
        for (String code : LocalServers.state().instruments.keySet()) if (result(service.getScanResults(), code) == null) other = code;
        buy(other, 1);
        MainActivity activity = open();
        activity.tabs[2].performClick();
        service.pollRealtime();
        click(screen(activity), "목록");
        // KOSPI shows as 코스피; any other market shows as 코스닥.
        String market = "KOSPI".equals(LocalServers.state().instruments.get(other).market) ? "코스피" : "코스닥";
        assertNotNull(find(screen(activity), TextView.class, "(" + market + ", " + other + ")"));
        long price = service.quotes.get(other).price;
        assertNotNull(find(screen(activity), TextView.class, "현재 " + activity.formatWon(price)));
        // The account-weight label is a percentage with one decimal.
        assertNotNull(text(screen(activity), shown -> shown.matches("계좌 \\d+\\.\\d%")));
    }

    /**
     * Selling a holding while AI auto trading runs first stops the loop, switches to manual
     * operation and then opens a prefilled sell dialog.
     */
    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void sellWhileAutoTradingStopsItAndSwitchesToManual() throws Exception {
        // on a Kiwoom account, whose open orders the switch to manual selling checks first
        LocalServers.start();
        MarketState.Holding holding = new MarketState.Holding();
        holding.qty = 2;
        holding.avgPrice = 65_000;
        // The stub servers answer on other threads, so the account is changed under the state's
        // lock.
        synchronized (LocalServers.state()) {
            LocalServers.state().account("KIWOOM", "kiwoomAppKey0001").holdings.put("005930", holding);
        }
        TradingService service = service();
        service.saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIWOOM, AccountConfig.Mode.REAL,
                "kiwoomAppKey0001", "kiwoomSecretKey0123456789", "5012345678", ""));
        // AI mode with auto trading on is what gives the holding the "AI 중지 후 매도" button.
        service.saveOperationMode(OperationMode.AI, service.getTradingHorizon());
        service.refreshAccount();
        service.setAutoTradeEnabled(true);
        MainActivity activity = open();
        activity.tabs[2].performClick();
        click(screen(activity), "AI 중지 후 매도");
        assertTrue(dialogShows("AI 중지 후 매도"));
        positive(ShadowDialog.getLatestDialog());
        await(() -> "수동 운용으로 전환했습니다.".equals(toast()));
        assertEquals("com.avs.aaa.AUTO_TRADE_STOP", shadowOf(activity).getNextStartedService().getAction());
        assertFalse(service.isAutoTradeEnabled());
        assertEquals(OperationMode.MANUAL, service.currentOperationMode());
        assertTrue(dialogShows("매도 주문"));
        // The sell dialog is prefilled with the two shares held.
        assertEquals("2", field(dialogView(), "수량").getText().toString());
        // the order check after the order result finds the broker's open orders: no "주문 접수 후 조회 지연"
        positive(ShadowDialog.getLatestDialog());
        positive(ShadowDialog.getLatestDialog());
        await(() -> dialogShows("주문 결과"));
        // Four seconds later the result dialog must still be the latest one, so no later dialog
        // replaced it.
        run(4000);
        assertTrue(dialogShows("주문 결과"));
    }

    @Test
    public void realizedTradesListTheClosedTrade() throws Exception {
        // A bought and fully sold position yields one realized trade for the results tab.
        TradingService service = virtualAccount(OperationMode.MANUAL);
        buy("005930", 2);
        service.submitOrder(new com.jalrorio.mobile.model.OrderRequest(com.jalrorio.mobile.model.OrderRequest.Side.SELL, "005930", 2L, 0L, true),
                "수동", "사용자 직접 매도", "", () -> true);
        MainActivity activity = open();
        activity.tabs[4].performClick();
        click(screen(activity), "손익확정 내역");
        assertNull(find(dialogView(), TextView.class, "선택 기간의 손익확정 내역이 없습니다."));
        // The realized row names the two-share quantity.
        assertNotNull(textContaining(dialogView(), " · 2주"));
    }

    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void planRegenerationAsksWhileAutoTradingAndItsRulesShow() throws Exception {
        // in the evening the plan is a reference plan, and manual operation needs no opening-data check
        TradingServiceJobsTest.sessionTime = LocalTime.of(20, 30);
        // Manual operation with auto trading flagged on makes 계획 갱신 ask for confirmation before
        // replacing the running plan.
        TradingService service = virtualAccount(OperationMode.MANUAL);
        service.setAutoTradeEnabled(true);
        MainActivity activity = open();
        activity.tabs[3].performClick();
        click(screen(activity), "계획 갱신");
        assertTrue(dialogShows("실행 중인 주문계획을 갱신할까요?"));
        positive(ShadowDialog.getLatestDialog());
        await(() -> toast() != null && toast().startsWith("장외 참고계획 "));
        // The evening plan is stored as reference-only.
        assertEquals("true", service.database.getAppState("plan_reference_only"));

        click(screen(activity), "실행 기준");
        assertTrue(dialogShows("주문계획과 실행 기준"));
        // The mode changes before 청산 기준 opens, so the dialog shows the AI label.
        service.saveOperationMode(OperationMode.AI, service.getTradingHorizon());
        click(screen(activity), "청산 기준");
        assertTrue(dialogShows("실제 청산 기준"));
        assertTrue(dialogShows("현재 운용 · " + OperationMode.AI.label));
        Switch review = switchIn(dialogView());
        assertTrue(review.isEnabled());
        // Flips the switch whichever way it starts, and the service must store the new state on
        // 확인.
        review.setChecked(!review.isChecked());
        boolean wanted = review.isChecked();
        positive(ShadowDialog.getLatestDialog());
        assertEquals(wanted, service.isReplacementValidationEnabled());

        // the account turns real while the dialog is open: 확인 refuses with a message
        click(screen(activity), "청산 기준");
        // The switch is set while the account is virtual; the config then turns into a real Kiwoom
        // account before 확인 is pressed.
        switchIn(dialogView()).setChecked(true);
        service.saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIWOOM, AccountConfig.Mode.REAL,
                "kiwoomAppKey0001", "kiwoomSecretKey0123456789", "5012345678", ""));
        positive(ShadowDialog.getLatestDialog());
        assertEquals("교체 개선은 모의·가상 검증 후 실전 승인 필요", toast());
    }

    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void onePlanItemExecutes() throws Exception {
        // Saves one waiting (대기) buy item for 005930 as the operation snapshot. Running it from
        // the plan tab must buy three shares and move the item off 대기.
        TradingService service = virtualAccount(OperationMode.AI);
        ArrayList<com.jalrorio.mobile.model.OrderPlanItem> plan = new ArrayList<>();
        plan.add(new com.jalrorio.mobile.model.OrderPlanItem("item-1", "plan-1", 1, "005930", "삼성전자", "매수", "신규매수", "1차", "",
                0.1, 3, 0, 0, "대기", "test", "test", "AI", "", System.currentTimeMillis()));
        service.database.saveOperationSnapshot(new ArrayList<>(), plan, "AI", service.getTradingHorizon().name(), "", "test", "1", null);
        MainActivity activity = open();
        activity.tabs[3].performClick();
        // Plan groups start collapsed, so the item's button is hidden until the headers are
        // opened.
        expandAll(screen(activity));
        click(screen(activity), "시장가 매수 · 이 주문 실행");
        assertTrue(dialogShows("시장가 매수 · 이 주문 실행"));
        positive(ShadowDialog.getLatestDialog());
        await(() -> dialogShows("주문 결과"));
        assertEquals(3L, held(service, "005930"));
        assertFalse("대기".equals(service.database.loadOrderPlanItems().get(0).status));
    }

    @Test
    public void watchdogRestartsStaleAutoTrading() throws Exception {
        // Auto trading stored as on with a heartbeat 20 minutes old makes opening the screen send
        // the start action.
        TradingService service = virtualAccount(OperationMode.AI);
        // the stored flag outlives the process whose loop stopped
        service.putState("auto_trade_enabled", "true");
        service.putState("auto_trade_heartbeat_at", String.valueOf(System.currentTimeMillis() - 20 * 60_000L));
        MainActivity activity = open();
        assertEquals("com.avs.aaa.AUTO_TRADE_START", shadowOf(activity).getNextStartedService().getAction());
        // the order-recovery loop ran its sync, cleared its busy flag and is due again
        await(() -> !activity.autoTradeBusy);
        assertTrue(activity.mainHandler.hasCallbacks(activity.loops[6]));
    }

    // ---- helpers ----

    /** Starts the screen with the six-hourly update check just done, so no update dialog comes between. */
    private static MainActivity open() throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("avs_update", 0).edit()
                .putLong("last_check_at", System.currentTimeMillis()).apply();
        return start();
    }

    /**
     * Linear search that returns the first result with the ticker, or null. The watchlist tests
     * rely on null to pick an unscanned code.
     */
    private static ScanResult result(List<ScanResult> results, String ticker) {
        for (ScanResult r : results) if (r.ticker.equals(ticker)) return r;
        return null;
    }

    private static java.time.LocalDate day(com.jalrorio.mobile.model.PriceCandle bar) {
        // Pads the date with "0101" and keeps eight characters. "20240315" stays as it is,
        // "202403" becomes 1 March and "2024" becomes 1 January. A 12-character minute date keeps
        // only its day.
        return java.time.LocalDate.parse((bar.date + "0101").substring(0, 8), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static Position position(TradingService service, String ticker) {
        // Null when the ticker is not held.
        for (Position p : service.loadSnapshot().positions) if (p.ticker.equals(ticker)) return p;
        return null;
    }

    private static long held(TradingService service, String ticker) {
        long total = 0;
        // Sums quantities over every position for the ticker, or over all positions when the
        // ticker is null. The result is zero when nothing is held.
        for (Position p : service.loadSnapshot().positions) if (ticker == null || p.ticker.equals(ticker)) total += p.quantity;
        return total;
    }

    /**
     * An interval counts as loaded once its loading label is gone and a label starting with
     * "<interval> 최근 " is shown.
     */
    private static void awaitLabel(MainActivity activity, String interval) throws InterruptedException {
        await(() -> find(screen(activity), TextView.class, interval + " 불러오는 중") == null
                && textStarting(screen(activity), interval + " 최근 ") != null);
    }

    private static Spinner spinnerWith(View view, String firstItem) {
        // Matches on the adapter's first item text. Unlike find it also returns hidden views, as
        // do switchIn, text and chart.
        if (view instanceof Spinner && firstItem.equals(String.valueOf(((Spinner) view).getAdapter().getItem(0)))) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinnerWith(((ViewGroup) view).getChildAt(i), firstItem);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Switch switchIn(View view) {
        if (view instanceof Switch) return (Switch) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = switchIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView textStarting(View view, String prefix) {
        return text(view, shown -> shown.startsWith(prefix));
    }

    private static TextView textContaining(View view, String part) {
        return text(view, shown -> shown.contains(part));
    }

    /**
     * Depth-first search for the first TextView whose text passes the predicate. Buttons and
     * fields also qualify because they are TextViews.
     */
    private static TextView text(View view, java.util.function.Predicate<String> wanted) {
        if (view instanceof TextView && wanted.test(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ChartView chart(View view) {
        if (view instanceof ChartView) return (ChartView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ChartView found = chart(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens every collapsed plan group, as a user taps each header. */
    private static void expandAll(View root) throws InterruptedException {
        // Headers are collected before any is clicked, so expanding does not change the tree
        // during the walk.
        List<View> headers = new ArrayList<>();
        collectClickableRows(root, headers);
        for (View header : headers) header.performClick();
        // Gives the expanded groups time to lay out before their buttons are searched.
        run(100);
    }

    /**
     * A child counts as a collapsed header when it has a click listener and its next sibling is
     * GONE. Headers holding "수동 주문" are skipped, so the manual order panel stays shut. Headers are
     * not descended into; other children are searched recursively.
     */
    private static void collectClickableRows(View view, List<View> out) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.hasOnClickListeners() && i + 1 < group.getChildCount() && group.getChildAt(i + 1).getVisibility() == View.GONE
                        && textStarting(child, "수동 주문") == null) out.add(child);
                else collectClickableRows(child, out);
            }
        }
    }
}
