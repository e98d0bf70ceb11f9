/*
 * Runs AutoTradeService under Robolectric on the virtual account that HostTestSupport prepares,
 * with Seoul time pinned by the shadows in @Config. Each test seeds state or an order plan through
 * TradingService, then either starts the service or builds it and calls its methods directly.
 * Results are read from order_audit, app-state rows, shadow notifications and the service's own
 * fields. Every test stores its controller, so tearDown can destroy the service and wait on its
 * executors before the pin is cleared.
 */
package com.jalrorio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.PositionHorizon;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The shadows reach KoreaMarketSession, KoreaTradingCalendar, ScheduleChecks and ScheduleSettings
 * only because their packages are listed as instrumented; without that, those classes would read
 * the real clock and calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTestSupport.Session.class, HostTestSupport.Calendar.class, HostTestSupport.Checks.class, HostTestSupport.Settings.class},
        instrumentedPackages = {"com.jalrorio.mobile.model", "app.alarm"})
public class AutoTradeServiceTest {
    private ServiceController<AutoTradeService> controller;

    @After
    public void tearDown() throws InterruptedException {
        // Destroy comes before the pin is cleared, so workers still running during shutdown keep
        // seeing the pinned time.
        HostTestSupport.destroy(controller);
        HostTestSupport.timeOfDay = null;
    }

    private ServiceController<AutoTradeService> start() {
        controller = Robolectric.buildService(AutoTradeService.class,
                new Intent("com.avs.aaa.AUTO_TRADE_START"));
        // create() followed by one start command with flags 0 and start id 1, as the system would
        // deliver the start intent.
        controller.create().startCommand(0, 1);
        return controller;
    }

    // Gives the first column of the first row, or 0 when there is no row; try-with-resources
    // closes the cursor either way.
    private static long count(TradingService ts, String sql, String... args) {
        try (Cursor c = ts.database.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private static List<String> titles() {
        NotificationManager manager = (NotificationManager) HostTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        for (Notification n : shadowOf(manager).getAllNotifications()) titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    @Test
    public void startRunsACycleThatPlacesThePlannedOrders() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(10, 0));
        ts.saveOperationMode(OperationMode.AI, PositionHorizon.MID);
        ArrayList<OrderPlanItem> plan = new ArrayList<>();
        // A one-item buy plan: quantity 2 at 92000 matches the 184000 amount that follows.
        plan.add(new OrderPlanItem("H1", "PLAN-H", 1, "005930", "삼성전자", "매수", "신규매수", "1차", "", 0.1, 2, 92000, 184000, "대기", "", "test", "AI_BUY_STAGE", "", System.currentTimeMillis()));
        ts.database.saveOperationSnapshot(new ArrayList<PortfolioTarget>(), plan, "AI", "MID", "", "test", "1", null);

        AutoTradeService service = start().get();
        assertEquals(2101, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(ts.isAutoTradeEnabled());
        // Orders are placed off the main thread, so this polls for up to 60 s until there is both
        // an accepted audit row from the auto-trade source and the order-accepted notification.
        HostTestSupport.await(() -> count(ts, "SELECT COUNT(*) FROM order_audit WHERE source='자동매매' AND status='ACCEPTED'") > 0
                && titles().contains("AVS 주문 접수"), 60_000);
    }

    @Test
    public void stopEndsTheRunAndTheService() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(7, 0));
        AutoTradeService service = start().get();
        // At 07:00 the test waits only until the cycle writes its session-close cleanup detail,
        // which shows that the run is under way before it is stopped.
        HostTestSupport.await(() -> !ts.database.getAppState("session_close_cleanup_detail").isEmpty(), 30_000);

        service.onStartCommand(new Intent("com.avs.aaa.AUTO_TRADE_STOP"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ts.isAutoTradeEnabled());
        assertTrue(service.tradeExecutor.isShutdown());
        assertFalse(service.state.active);
        // The stop command carried start id 2, and stopSelfResult was called with that id.
        assertEquals(2, shadowOf(service).getStopSelfResultId());
    }

    @Test
    public void lateReservationsAndStartsAfterAnExplicitExitDoNotTrade() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(16, 0));
        ts.putState("schedule_stop_enabled", "true");
        ts.putState("schedule_stop_time", "15:30");
        // The controller delivers no start command, so the onStartCommand calls below are the only
        // ones the service handles.
        controller = Robolectric.buildService(AutoTradeService.class).create();
        AutoTradeService service = controller.get();
        // At 16:00, past the 15:30 stop time, the scheduled run is refused with START_NOT_STICKY,
        // the skip is written to schedule_operation_status, and nothing stays pending.
        assertEquals(AutoTradeService.START_NOT_STICKY,
                service.onStartCommand(new Intent("com.avs.aaa.RUN_SCHEDULED_OPERATION"), 0, 1));
        assertEquals("거래 종료 이후 생략", ts.database.getAppState("schedule_operation_status"));
        assertEquals(0, service.state.pendingCount);

        // commit() writes synchronously, so the explicit-exit flag is in place before the next
        // start command reads it.
        service.getSharedPreferences("avs_service_lifecycle", Context.MODE_PRIVATE).edit().putBoolean("explicitly_exited", true).commit();
        assertEquals(AutoTradeService.START_NOT_STICKY, service.onStartCommand(new Intent("com.avs.aaa.AUTO_TRADE_START"), 0, 2));
        assertFalse(ts.isAutoTradeEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFillIsAnnouncedOnce() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(10, 0));
        ArrayList<OrderPlanItem> plan = new ArrayList<>();
        plan.add(new OrderPlanItem("F1", "PLAN-F", 1, "005930", "삼성전자", "매수", "신규매수", "1차", "", 0.1, 1, 92000, 92000, "대기", "", "test", "AI_BUY_STAGE", "", System.currentTimeMillis()));
        ts.database.saveOperationSnapshot(new ArrayList<PortfolioTarget>(), plan, "AI", "MID", "", "test", "1", null);
        // Runs the plan item outside the service, so there is an execution for notifyExecutions to
        // report.
        ts.executePlan(plan.get(0), "자동매매", false, () -> true);
        controller = Robolectric.buildService(AutoTradeService.class).create();
        AutoTradeService service = controller.get();

        service.notifyExecutions();
        assertTrue(titles().contains("AVS 체결 완료"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("매수 삼성전자 1주"));
        // Clearing the shadow's list means the second check sees only new notifications, so an
        // empty list shows the same fill is not announced twice.
        manager.cancelAll();
        service.notifyExecutions();
        assertTrue(titles().isEmpty());
    }
}
