/*
 * Runs SyncJobService by hand with constructed JobParameters and checks what one sync job leaves
 * behind. That includes watchdog and next-run rows, its own job queued again, and a restart
 * request when the auto-trade cycle is not running. runJob is also used by ScheduleReceiverTest.
 * No controller field is kept, so a test that starts the service destroys it itself.
 */
package com.jalrorio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PortfolioTarget;
import java.time.LocalTime;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTestSupport.Session.class, HostTestSupport.Calendar.class, HostTestSupport.Checks.class, HostTestSupport.Settings.class},
        instrumentedPackages = {"com.jalrorio.mobile.model", "app.alarm"})
public class SyncJobServiceTest {
    @After
    public void tearDown() {
        HostTestSupport.timeOfDay = null;
    }

    /** Hands the job service its job parameters, as JobScheduler would, and waits for jobFinished. */
    static ShadowJobService runJob(int jobId) throws InterruptedException {
        // A fresh service is built and created on each call, so jobs share no service instance.
        SyncJobService service = Robolectric.buildService(SyncJobService.class).create().get();
        // Only the job id carries data; the extras bundles are empty.
        JobParameters params = new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null);
        // true means the job keeps working in the background, and the shadow records the later
        // jobFinished call.
        assertTrue(service.onStartJob(params));
        ShadowJobService shadow = shadowOf(service);
        // Polls for up to 120 s for jobFinished.
        HostTestSupport.await(shadow::getIsJobFinished, 120_000);
        return shadow;
    }

    @Test
    public void syncJobSyncsReschedulesAndRestartsADeadCycle() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(11, 0));
        ts.putState("schedule_auto_trade_enabled", "true");
        ts.setAutoTradeEnabled(true);
        // Shutting the repository down leaves auto trade enabled but not running, which gives the
        // dead cycle the job must notice.
        ts.shutdown();
        assertFalse(ts.isAutoTradeRunning());

        ShadowJobService job = runJob(2001);
        // A finished job that asks for no reschedule shows that the sync completed.
        assertFalse(job.getIsRescheduleNeeded());
        assertFalse(ts.database.getAppState("schedule_watchdog_at").isEmpty());
        assertFalse(ts.database.getAppState("schedule_auto_trade_next_at").isEmpty());
        JobScheduler jobs = (JobScheduler) HostTestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 2001 is queued again for the next sync.
        assertNotNull(shadowOf(jobs).getPendingJob(2001));
        assertNotNull(ts.snapshot);
        // The job asked for an AUTO_TRADE_START service. It is started to check that, then
        // destroyed at once so its workers do not outlive the test.
        HostTestSupport.destroy(HostTestSupport.startRequestedService("com.avs.aaa.AUTO_TRADE_START"));
    }

    @Test
    public void aClearedSessionEndsSoTheNextJobKeepsALaterPlan() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(11, 0));
        // A heartbeat one hour old (3_600_000 ms) is what the first job sees.
        ts.putState("auto_trade_heartbeat_at", String.valueOf(System.currentTimeMillis() - 3_600_000L));
        runJob(2001);
        ArrayList<OrderPlanItem> plan = new ArrayList<>();
        plan.add(new OrderPlanItem("S1", "PLAN-S", 1, "005930", "삼성전자", "매수", "신규매수", "1차", "", 0.1, 1, 92000, 92000, "대기", "", "test", "AI_BUY_STAGE", "", System.currentTimeMillis()));
        ts.database.saveOperationSnapshot(new ArrayList<PortfolioTarget>(), plan, "AI", "MID", "", "test", "1", null);
        // A plan saved after the first job must still be there after the second job runs, as a
        // single item.
        runJob(2001);
        assertEquals(1, ts.database.loadOrderPlanItems().size());
    }
}
