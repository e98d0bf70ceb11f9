package com.jalrorio.mobile.service;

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
import java.time.LocalTime;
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
        SyncJobService service = Robolectric.buildService(SyncJobService.class).create().get();
        JobParameters params = new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        ShadowJobService shadow = shadowOf(service);
        HostTestSupport.await(shadow::getIsJobFinished, 120_000);
        return shadow;
    }

    @Test
    public void syncJobSyncsReschedulesAndRestartsADeadCycle() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(11, 0));
        ts.putState("schedule_auto_trade_enabled", "true");
        ts.setAutoTradeEnabled(true);
        ts.shutdown();
        assertFalse(ts.isAutoTradeRunning());

        ShadowJobService job = runJob(2001);
        assertFalse(job.getIsRescheduleNeeded());
        assertFalse(ts.database.getAppState("schedule_watchdog_at").isEmpty());
        assertFalse(ts.database.getAppState("schedule_auto_trade_next_at").isEmpty());
        JobScheduler jobs = (JobScheduler) HostTestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(shadowOf(jobs).getPendingJob(2001));
        assertNotNull(ts.snapshot);
        HostTestSupport.destroy(HostTestSupport.startRequestedService("com.avs.aaa.AUTO_TRADE_START"));
    }
}
