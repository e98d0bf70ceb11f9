/*
 * Tests the alarm path end to end. Each test pins a time, turns a schedule on through app-state
 * keys and lets AlarmScheduler.rescheduleAll register alarms. It then fires one alarm by action
 * and request code. After that it either starts the service the receiver requested or runs the
 * queued sync job. Results are read from app-state rows, the shadow alarm and job schedulers, and
 * the service's stop-self id. tearDown destroys any started service before the clock is unpinned.
 */
package com.jalrorio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import app.alarm.AlarmScheduler;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PortfolioTarget;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Alarms registered by AlarmScheduler, fired through the alarm manager, handled by ScheduleReceiver and the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTestSupport.Session.class, HostTestSupport.Calendar.class, HostTestSupport.Checks.class, HostTestSupport.Settings.class},
        instrumentedPackages = {"com.jalrorio.mobile.model", "app.alarm"})
public class ScheduleReceiverTest {
    private ServiceController<AutoTradeService> controller;

    @After
    public void tearDown() throws InterruptedException {
        HostTestSupport.destroy(controller);
        HostTestSupport.timeOfDay = null;
    }

    @Test
    public void scheduledStopAtTheSetTimeStopsTrading() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(15, 30));
        ts.putState("schedule_stop_enabled", "true");
        ts.putState("schedule_stop_time", "15:30");
        // The last-stop time is seeded with the current time before rescheduling.
        ts.putState("schedule_stop_last_at", String.valueOf(System.currentTimeMillis()));
        ts.setAutoTradeEnabled(true);
        ArrayList<OrderPlanItem> plan = new ArrayList<>();
        // One pending buy item, quantity 1 at 70000, which the stop must cancel.
        plan.add(new OrderPlanItem("S1", "PLAN-S", 1, "005930", "삼성전자", "매수", "신규매수", "1차", "", 0.1, 1, 70000, 70000, "대기", "", "test", "AI_BUY_STAGE", "", System.currentTimeMillis()));
        ts.database.saveOperationSnapshot(new ArrayList<PortfolioTarget>(), plan, "AI", "MID", "", "test", "1", null);
        AlarmScheduler.rescheduleAll(HostTestSupport.app());
        // The next stop is stored as epoch millis. Converted to Seoul time it must be exactly the
        // configured 15:30.
        long at = Long.parseLong(ts.database.getAppState("schedule_stop_next_at"));
        assertEquals(LocalTime.of(15, 30), Instant.ofEpochMilli(at).atZone(HostTestSupport.SEOUL).toLocalTime());
        assertEquals("예약됨", ts.database.getAppState("schedule_stop_alarm_status"));

        // The alarm's action is SCHEDULE_STOP, but the receiver must ask for the service with the
        // different action SCHEDULED_STOP.
        HostTestSupport.fireAlarm("com.avs.aaa.SCHEDULE_STOP", 3103);
        controller = HostTestSupport.startRequestedService("com.avs.aaa.SCHEDULED_STOP");
        assertFalse(ts.isAutoTradeEnabled());
        assertEquals("완료", ts.database.getAppState("schedule_stop_status"));
        assertEquals("중지", ts.database.getAppState("auto_trade_state"));
        // The cancelled plan item's reason records that the scheduled stop cancelled it.
        assertEquals("거래 종료 예약으로 자동매매를 중지해 대기 중인 주문계획을 취소했습니다.", ts.database.loadOrderPlanItems().get(0).reason);
        AlarmManager manager = (AlarmManager) HostTestSupport.app().getSystemService(Context.ALARM_SERVICE);
        boolean rearmed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // The flags are ORed over every alarm, so any alarm with the stop action re-arms the
            // stop for later.
            rearmed |= "com.avs.aaa.SCHEDULE_STOP".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(rearmed);
    }

    @Test
    public void preopenAlarmQueuesTheSyncThatPreparesTheDay() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(8, 20));
        ts.putState("schedule_operation_enabled", "true");
        AlarmScheduler.rescheduleAll(HostTestSupport.app());
        JobScheduler jobs = (JobScheduler) HostTestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels the sync job that rescheduleAll may have queued, so the check below shows the
        // pre-open alarm itself queued it.
        jobs.cancel(2003);

        HostTestSupport.fireAlarm("com.avs.aaa.SCHEDULE_PREOPEN_DATA", 3104);
        assertNotNull(shadowOf(jobs).getPendingJob(2003));
        // The pre-open alarm queues the job only and starts no service.
        assertNull(shadowOf(HostTestSupport.app()).getNextStartedService());
        // Running the job clears the pending-scan flag, which shows that the queued sync did the
        // day's preparation.
        assertTrue(SyncJobServiceTest.runJob(2003).getIsJobFinished());
        assertFalse(ts.isScanPending());
    }

    @Test
    public void scheduledOperationAlarmBuildsThePlan() throws Exception {
        // in the NXT pre-market the run takes the path it takes before 09:00, not the opening one
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(8, 20));
        ts.putState("schedule_operation_enabled", "true");
        ts.putState("schedule_operation_time", "08:20");
        AlarmScheduler.rescheduleAll(HostTestSupport.app());

        HostTestSupport.fireAlarm("com.avs.aaa.SCHEDULE_OPERATION", 3101);
        controller = HostTestSupport.startRequestedService("com.avs.aaa.RUN_SCHEDULED_OPERATION");
        // Polls for up to 120 s until the service has no pending work left.
        HostTestSupport.await(() -> controller.get().state.pendingCount == 0, 120_000);
        assertEquals("", ts.database.getAppState("schedule_error"));
        // The retry count is "0", so the run succeeded on its first attempt.
        assertEquals("0", ts.database.getAppState("schedule_operation_retry_count"));
        assertFalse(ts.database.getAppState("schedule_operation_execution_run_id").isEmpty());
        // before 09:00 the plan is no opening plan (its certification needs the open)
        assertEquals("", ts.database.getAppState("opening_plan_verified_" + ts.accountKey()));
        // The service stopped itself with start id 1, the id that startRequestedService used.
        assertEquals(1, shadowOf(controller.get()).getStopSelfResultId());
    }

    @Test
    public void intradaySlotsAreRegisteredAndEachReevaluates() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(10, 30));
        ts.putState("schedule_intraday_enabled", "true");
        // the opening plan was verified at the open; a slot re-evaluates on top of it
        ts.putState("opening_plan_verified_" + ts.accountKey() + "_data_date", HostTestSupport.now().toLocalDate().toString());
        AlarmScheduler.rescheduleAll(HostTestSupport.app());
        // Six intraday slots are registered, and the count below is taken independently from the
        // shadow alarm manager.
        assertEquals("예약됨 6회", ts.database.getAppState("schedule_intraday_alarm_status"));
        AlarmManager manager = (AlarmManager) HostTestSupport.app().getSystemService(Context.ALARM_SERVICE);
        int slots = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if ("com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) slots++;
        }
        assertEquals(6, slots);

        // Request code 3201 picks one slot among the six that share this action. The slot recorded
        // afterwards is the pinned 10:30.
        HostTestSupport.fireAlarm("com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION", 3201);
        controller = HostTestSupport.startRequestedService("com.avs.aaa.RUN_INTRADAY_REEVALUATION");
        HostTestSupport.await(() -> controller.get().state.pendingCount == 0, 120_000);
        assertEquals("10:30", ts.database.getAppState("schedule_intraday_slot"));
        assertEquals("", ts.database.getAppState("schedule_error"));
        assertFalse(ts.database.getAppState("schedule_intraday_execution_run_id").isEmpty());
        assertEquals(1, shadowOf(controller.get()).getStopSelfResultId());
    }
}
