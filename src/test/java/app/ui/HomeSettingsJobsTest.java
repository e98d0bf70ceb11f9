/*
 * Drives MainActivity's screens under Robolectric with the UiJobs helpers against the local stub
 * servers, checking what the user sees and what the app stores. The tests cover the home cards and
 * pager, the status panel, market-refresh failures, news, app exit, first-run onboarding,
 * scheduling, settings links, diagnostics export, update install, account connection for every
 * broker, the order check and ad settings. The app clock is aligned with real time and the
 * automatic update check is marked done before each test. Session-dependent tests borrow the
 * MorningSession and TradingToday shadows from TradingServiceJobsTest, so they share its static
 * sessionTime.
 */
package app.ui;

import static app.ui.UiJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.chart.SnapScrollView;
import app.order.recovery.TradingServiceJobsTest.MorningSession;
import app.order.recovery.TradingServiceJobsTest.TradingToday;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OperationMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.LocalServers;
import stubserver.Resp;

/** Home, account, settings, update, exit and ads jobs, worked from MainActivity's views. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsJobsTest {

    /** The app's clock reads the machine's now, as on a phone (the servers stamp their answers with it). */
    @Before
    public void alignClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // the automatic update check (at most every 6 h) counts as done, so its dialog stays out of these jobs
        RuntimeEnvironment.getApplication().getSharedPreferences("avs_update", 0).edit().putLong("last_check_at", Instant.now().toEpochMilli()).commit();
    }

    /**
     * Matches a dialog by looking for a TextView with exactly that text anywhere in its window.
     */
    private static boolean titled(AlertDialog dialog, String title) {
        return find(dialog.getWindow().getDecorView(), TextView.class, title) != null;
    }

    /**
     * Each call takes the next recorded activity start from the application shadow, so repeated
     * calls read successive intents.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void backgroundLoopsFillTheNightAndMacroCardsAndThePagerSnaps() throws Exception {
        MainActivity activity = start();
        // Waits until the night-futures card shows its label followed by a number and the
        // dollar-won row has left its "-" placeholder.
        await(() -> activity.nightQuoteViews.get(0).getText().toString().matches("코스피200 야간선물 [0-9,.]+")
                && !"-".equals(activity.marketRows.get("night_usdkrw").priceView.getText().toString()));
        assertEquals("시세 수신 정상", service().database.getAppState("night_kospi200_status"));
        assertTrue(MainActivity.parseLong(service().database.getAppState("night_last_attempt_at")) > 0);

        SnapScrollView pager = (SnapScrollView) activity.chartView;
        TextView pagerTitle = (TextView) ((ViewGroup) pager.getParent()).getChildAt(0);
        // A down, fling and up sequence 20 ms apart, then 800 ms of looper time, lets the pager
        // snap to the next page.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.fling(1000);
        pager.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10, 0));
        run(800);
        assertEquals(1, activity.fontScale);
        // After the snap, the pager title names the night-futures page.
        assertTrue(pagerTitle.getText().toString(), pagerTitle.getText().toString().startsWith("야간선물"));
        // Switching away and back rebuilds the chart pager, which must reopen on the second page,
        // one page width across.
        activity.tabs[4].performClick();
        activity.tabs[0].performClick();
        run(300);
        SnapScrollView rebuilt = (SnapScrollView) activity.chartView;
        assertEquals(rebuilt.pageWidth, rebuilt.getScrollX());
    }

    @Test
    public void statusPanelShowsTheAccountStateAndChipsAndFollowsChanges() throws Exception {
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        await(() -> find(activity.rootLayout, TextView.class, "자동매매 꺼짐") != null && activity.flowLayout.getChildCount() > 0);
        List<?> chips = service().getStatusChips();
        // One chip view per status chip, in the service's order.
        assertEquals(chips.size(), activity.flowLayout.getChildCount());
        assertEquals(String.valueOf(chips.get(0)), ((TextView) activity.flowLayout.getChildAt(0)).getText().toString());
        // Turning auto-trading on in the service must reach the panel without a manual refresh.
        service().setAutoTradeEnabled(true);
        await(() -> find(activity.rootLayout, TextView.class, "자동매매 실행 중") != null);
    }

    @Test
    public void marketRefreshFailureShowsItsDialogAndRetries() throws Exception {
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        // The real index handler is kept so that finally can restore it for later tests.
        LocalServers.Handler indices = LocalServers.handler("m.stock.naver.com", "/api/index/");
        LocalServers.register("m.stock.naver.com", "/api/index/", req -> Resp.text(503, "text/plain", "maintenance"));
        try {
            click(screen(activity), "시장정보 갱신");
            // A 503 from the index endpoint shows an error dialog citing the last successful
            // lookup.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && String.valueOf(shadowOf(alert()).getMessage()).contains("마지막 정상 조회"));
        } finally {
            LocalServers.register("m.stock.naver.com", "/api/index/", indices);
        }
        Button next = alert().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("다시 조회", next.getText().toString());
        // The retry runs after the handler is restored, so the second attempt succeeds and shows
        // its toast.
        next.performClick();
        await(() -> "시장정보를 갱신했습니다.".equals(toast()));
    }

    @Test
    public void breakingNewsOpensInASandboxedWebView() throws Exception {
        MainActivity activity = start();
        await(() -> activity.breakingNewsItem != null);
        activity.newsCard.performClick();
        assertTrue(titled(alert(), "뉴스"));
        assertNotNull(find(dialogView(), TextView.class, activity.breakingNewsItem.title));
        WebView web = webView(dialogView());
        // The news page loads with JavaScript disabled, at the item's own URL.
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertEquals(activity.breakingNewsItem.url, shadowOf(web).getLastLoadedUrl());
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        // Closing the dialog, after 100 ms of looper time, destroys the WebView.
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null when there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void exitMovesToTheBackgroundOrStopsAndLeavesANotice() throws Exception {
        // Exact alarms are allowed so saving the schedule can register its alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        virtualAccount(OperationMode.MANUAL);
        MainActivity activity = start();
        click(screen(activity), "설정");
        click(screen(activity), "스케줄 편집");
        // Each time row is found through its label's parent and set to an hour: 9 for start, 15
        // for stop.
        pickTime((View) find(screen(activity), TextView.class, "운용 시작").getParent(), 9);
        pickTime((View) find(screen(activity), TextView.class, "거래 종료").getParent(), 15);
        click(screen(activity), "저장");
        assertEquals("예약됨", service().database.getAppState("schedule_status"));
        click(screen(activity), "앱 종료");
        assertTrue(titled(alert(), "AVS 종료"));
        // The negative choice only moves the task to the background; the activity keeps running.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        click(screen(activity), "앱 종료");
        // The positive choice finishes the activity, records the explicit exit, disables the
        // schedule and clears every alarm.
        positive(alert());
        assertTrue(activity.isFinishing());
        assertTrue(activity.getSharedPreferences("avs_service_lifecycle", 0).getBoolean("explicitly_exited", false));
        assertEquals("사용 안 함", service().database.getAppState("schedule_status"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // A fresh start reads the saved schedule and arms it again.
        MainActivity next = start();
        // opening the app again arms the saved schedule
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals("예약됨", service().database.getAppState("schedule_status"));
        find(screen(next), TextView.class, "알림 · 서비스 종료").performClick();
        assertTrue(titled(alert(), "서비스 종료"));
        // The service notice names the user exit as the reason background work stopped.
        assertTrue(String.valueOf(shadowOf(alert()).getMessage()).endsWith("사용자 종료 · 앱을 다시 열기 전까지 백그라운드 실행 중지"));
    }

    @Test
    public void firstRunTourCompletesAndLeadsToTheAccountForm() throws Exception {
        LocalServers.start();
        // Built directly rather than through start(), and the test checks that the first-run tour
        // opens.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(300);
        AlertDialog tour = alert();
        assertTrue(titled(tour, "AVS 시작하기"));
        // Each positive click moves to the next onboarding page, so after the loop the dialog
        // shows the last page.
        for (int i = 1; i < MainActivity.ONBOARDING.length; i++) {
            tour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(MainActivity.ONBOARDING[i], String.valueOf(shadowOf(tour).getMessage()));
        }
        // One more click past the last page closes the tour and saves it as completed.
        tour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(tour.isShowing());
        assertTrue(activity.getSharedPreferences("avs_mobile_onboarding", 0).getBoolean("completed_tutorial_v2", false));
        assertTrue(titled(alert(), "계좌를 연결할까요?"));
        positive(alert());
        // Accepting the account prompt lands on tab index 5.
        assertEquals(5, activity.currentTab);

        activity.tabs[0].performClick();
        click(screen(activity), "둘러보기");
        assertTrue(titled(alert(), "AVS 시작하기"));
        // Dismissing the reopened tour from home changes nothing stored.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        // Closing the first-visit card stores its dismissal and removes it from the screen.
        click(screen(activity), "닫기");
        assertTrue(activity.getSharedPreferences("avs_mobile_onboarding", 0).getBoolean("first_journey_dismissed", false));
        assertNull(find(screen(activity), TextView.class, "처음 오셨나요?"));
    }

    @Test
    public void scheduleSaveStoresTheTimesAndSetsTheAlarms() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        virtualAccount(OperationMode.AI);
        MainActivity activity = start();
        click(screen(activity), "설정");
        click(screen(activity), "스케줄 편집");
        pickTime((View) find(screen(activity), TextView.class, "운용 시작").getParent(), 9);
        pickTime((View) find(screen(activity), TextView.class, "거래 종료").getParent(), 15);
        click(screen(activity), "저장");
        assertEquals("스케줄 설정을 저장했습니다.", toast());
        // Hour picks of 9 and 15 are stored zero-padded as 09:00 and 15:00.
        assertEquals("09:00", service().getScheduleSettings().autoTradeTime);
        assertEquals("15:00", service().getScheduleSettings().stopTime);
        assertNotNull(find(screen(activity), TextView.class, "운용 시작 09:00 · 거래 종료 15:00"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Saving also registers alarms with the system.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void permissionAndLinkButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        click(screen(activity), "설정");
        // The settings intents must target this app's own package URI.
        Uri own = Uri.parse("package:" + activity.getPackageName());
        click(screen(activity), "정확한 알람 권한");
        Intent intent = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.getAction());
        assertEquals(own, intent.getData());
        click(screen(activity), "배터리 최적화 제외");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivity().getAction());
        click(screen(activity), "저장 데이터 관리");
        assertTrue(titled(alert(), "저장 데이터 관리"));
        // Confirming the storage dialog opens this app's details screen.
        positive(alert());
        intent = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(own, intent.getData());
        click(screen(activity), "웹사이트");
        assertEquals(Uri.parse("https://www.trading-app.example/"), nextActivity().getData());
        click(screen(activity), "개인정보처리방침");
        AlertDialog privacy = alert();
        assertTrue(titled(privacy, "개인정보처리방침"));
        click(privacy.getWindow().getDecorView(), "웹에서 보기");
        assertEquals(Uri.parse("https://www.trading-app.example/"), nextActivity().getData());
    }

    @Test
    public void diagnosticsExportWritesTheTablesIntoTheChosenZip() throws Exception {
        virtualAccount(OperationMode.MANUAL);
        MainActivity activity = start();
        click(screen(activity), "설정");
        click(screen(activity), "진단 로그 내보내기");
        // The export asks the system for a save location with request code 5002.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5002, request.requestCode);
        // The suggested name is AVS_diagnostics_, eight digits, an underscore and four digits,
        // then .zip.
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).matches("AVS_diagnostics_[0-9]{8}_[0-9]{4}\\.zip"));
        Uri target = Uri.parse("content://com.android.externalstorage.documents/document/diagnostics.zip");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to the chosen URI go into this in-memory buffer so the zip can be read back.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(target));
        await(() -> "거래·오류 로그를 저장했습니다.".equals(toast()));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Exactly five CSV entries, in this order.
        assertEquals(List.of("order_audit.csv", "order_plan.csv", "order_recovery.csv", "diagnostic_event.csv", "app_state.csv"), entries);
    }

    @Test
    public void updateInstallOpensAnInstallerSessionOnceInstallsAreAllowed() throws Exception {
        MainActivity activity = start();
        click(screen(activity), "설정");
        File apk = File.createTempFile("avs-update", ".apk");
        apk.deleteOnExit();
        // A tiny file starting with the zip signature PK\3\4 stands in as the pending package.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        activity.accountSession.prefs.edit().putString("pending_apk", apk.getPath()).commit();
        // the system returns from the install-permission screen (request 5105) with installs allowed
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            // onActivityResult is invoked by reflection with request 5105 and RESULT_OK.
            ReflectionHelpers.callInstanceMethod(MainActivity.class, activity, "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, 5105), ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    ReflectionHelpers.ClassParameter.from(Intent.class, null));
        } finally {
            // the shadow keeps this across tests
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        }
        run(100);
        // Handling the result clears the pending path and opens exactly one installer session.
        assertEquals("", activity.accountSession.prefs.getString("pending_apk", ""));
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertNotNull(find(screen(activity), TextView.class, "설치 화면을 여는 중"));
    }

    @Test
    public void realAccountNeedsTheRiskAcknowledgementAndOffersTheApiGuide() throws Exception {
        MainActivity activity = start();
        connectAccount(activity, 2, "kisAppKey0001", "kisAppSecret0123456789", "12345678");
        AlertDialog risk = alert();
        assertTrue(titled(risk, "실전투자 위험 고지"));
        Button agree = risk.getButton(AlertDialog.BUTTON_POSITIVE);
        // Agreement stays disabled until all three risk boxes are ticked.
        assertFalse(agree.isEnabled());

        // The neutral button opens the API guide on top of the risk dialog, which stays open.
        risk.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(titled(alert(), "증권사 API 연결 안내"));
        click(dialogView(), "공식 OpenAPI 페이지 열기");
        assertEquals(Uri.parse("https://apiportal.koreainvestment.com/provider-apply"), nextActivity().getData());
        alert().dismiss();

        View box = risk.getWindow().getDecorView();
        for (String text : new String[]{"투자 손실은 본인에게 귀속됨을 이해합니다.", "AVS 점수와 주문계획은 수익을 보장하지 않습니다.",
                "시세 지연·체결 차이·시장 급변 위험을 확인했습니다."}) {
            // Checked before each tick, so the button is enabled only after the third.
            assertFalse(agree.isEnabled());
            find(box, CheckBox.class, text).performClick();
        }
        assertTrue(agree.isEnabled());
        agree.performClick();
        // Agreeing stores the acknowledgement and then shows the broker data notice.
        assertEquals("accepted", service().database.getAppState("live_investment_risk_ack_v1"));
        assertTrue(titled(alert(), "증권사 데이터 이용 안내"));
        positive(alert());
        await(() -> toast() != null && toast().startsWith("실전 계좌"));
        // After the notice is accepted, the account is saved in REAL mode and marked connected.
        assertEquals(AccountConfig.Mode.REAL, service().configStore.loadConfig().mode);
        assertEquals("연결됨", service().database.getAppState("account_connection_status"));
    }

    @Test
    public void accountFormConnectsEachOtherBrokerAgainstItsServer() throws Exception {
        MainActivity activity = start();
        // Both acknowledgements are stored up front, so the per-broker loop meets neither dialog.
        service().database.putState("live_investment_risk_ack_v1", "accepted");
        service().database.putState("broker_data_disclosure_ack_v1", "accepted");
        Object[][] logins = {
                {AccountConfig.Broker.KIWOOM, "kiwoomAppKey0001", "kiwoomSecretKey0123456789", "키움증권 계좌번호", "5012345678"},
                {AccountConfig.Broker.TOSS, "tossAppKey0001", "tossAppSecret012345678901", "토스 accountSeq", "91"},
                {AccountConfig.Broker.DB, "dbAppKey00001", "dbAppSecret012345678901", "DB증권 계좌번호", "7012345601"},
                {AccountConfig.Broker.LS, "lsAppKey00001", "lsAppSecret012345678901", "LS증권 계좌번호", "5512345601"},
                {AccountConfig.Broker.KB, "kbAppKey000001", "kbAppSecret012345678901", "KB증권 계좌번호", "8812345601"}};
        for (Object[] login : logins) {
            AccountConfig.Broker broker = (AccountConfig.Broker) login[0];
            ShadowToast.reset();
            // Clearing the toast and the connection status keeps one broker's result from
            // satisfying the next broker's checks.
            service().database.putState("account_connection_status", "");
            click(screen(activity), "계좌");
            // The broker spinner is selected by the enum ordinal, so spinner order must match enum
            // order.
            select(spinner(screen(activity), "증권사"), broker.ordinal());
            select(spinner(screen(activity), "투자 모드"), 2);
            // the key comes from the clipboard as copied from a portal (with spaces), the secret is typed and shown
            ((android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(android.content.ClipData.newPlainText("key", " " + login[1] + " \n"));
            click(screen(activity), "붙여넣기");
            assertEquals("App Key 붙여넣기 완료", toast());
            assertEquals(login[1], field(screen(activity), "App Key").getText().toString());
            field(screen(activity), "App Secret").setText((String) login[2]);
            click(screen(activity), "보기");
            // A null transformation method means the secret is shown as plain text.
            assertNull(field(screen(activity), "App Secret").getTransformationMethod());
            // Reset again so the wait below sees the connection toast, not the paste toast.
            ShadowToast.reset();
            field(screen(activity), (String) login[3]).setText((String) login[4]);
            click(screen(activity), "저장 후 연결 테스트");
            await(() -> toast() != null && toast().startsWith("실전 계좌"));
            AccountConfig saved = service().configStore.loadConfig();
            assertEquals(broker, saved.broker);
            assertEquals(login[4], saved.accountNumber);
            assertEquals(broker + "", "연결됨", service().database.getAppState("account_connection_status"));
            // A successful connection returns to the home tab.
            assertEquals(0, activity.currentTab);
        }
    }

    /** The broker order check runs 1.5 s after an order result; on the plan tab it rebuilds the panel. */
    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void orderCheckAfterABrokerOrderRefreshesOrdersAndRebuildsThePlan() throws Exception {
        LocalServers.start();
        // A paper account with manual mode sends the order to the stub broker.
        service().saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.PAPER,
                "PSapp-key-0001", "secret-0123456789abcdef", "50123456", "01"));
        service().saveOperationMode(OperationMode.MANUAL, service().getTradingHorizon());
        MainActivity activity = start();
        orderOneShare(activity, "005930");
        positive(ShadowDialog.getLatestDialog());
        await(() -> dialogShows("주문 결과"));
        // Keeps the current search field so a rebuild can be detected by identity.
        android.widget.EditText before = field(screen(activity), "종목명 또는 코드");
        run(1200);
        // After 1.2 s, inside the 1.5 s delay, the panel has not been rebuilt.
        assertTrue(field(screen(activity), "종목명 또는 코드") == before);
        // A new field instance shows that the plan panel was rebuilt after the delay.
        await(() -> field(screen(activity), "종목명 또는 코드") != before);
        assertTrue(dialogShows("주문 결과"));
        // The rebuild keeps the order result dialog open and stays on tab 3.
        assertEquals(3, activity.currentTab);
    }

    @Test
    public void adsAndTheRemoveAdsPurchaseStayOffAsBillingManagerIsGiven() throws Exception {
        MainActivity activity = start();
        // With billing disabled, no client is created and the ad SDK stays uninitialized.
        assertFalse(activity.billingManager.enabled);
        assertNull(activity.billingManager.client);
        assertFalse(activity.adSdkReady);
        // The content frame holds only its one child, with no ad view added.
        assertEquals(1, ((ViewGroup) activity.contentFrame).getChildCount());
        assertTrue(activity.getSharedPreferences("avs-signed-ad-free-v1", 0).getAll().isEmpty());
        click(screen(activity), "설정");
        click(screen(activity), "광고 개인정보 옵션");
        // The ad privacy option opens no dialog and shows no toast.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(toast());
    }
}
