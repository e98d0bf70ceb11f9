/*
 * Checks that a boot broadcast and a time-change broadcast restore the schedule alarms and the
 * daily job. They must also record which event caused the restore and restart auto trading that
 * was already on. HostTestSupport shadows the session, calendar, checks and settings. It also
 * provides a virtual account with its clock set to 11:00. Each pass through the loop destroys the
 * started service and cancels the jobs before the next broadcast.
 */
package com.jalrorio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.order.recovery.TradingService;
import java.time.LocalTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Instrumenting these two packages lets the HostTestSupport shadows replace calls made inside the
 * model and alarm classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTestSupport.Session.class, HostTestSupport.Calendar.class, HostTestSupport.Checks.class, HostTestSupport.Settings.class},
        instrumentedPackages = {"com.jalrorio.mobile.model", "app.alarm"})
public class AutoTradeBootReceiverTest {
    @After
    public void tearDown() {
        // Clears the clock override so that a later test does not run at 11:00.
        HostTestSupport.timeOfDay = null;
    }

    @Test
    public void bootAndTimeChangeRestoreAlarmsAndRestartTradingThatWasOn() throws Exception {
        TradingService ts = HostTestSupport.virtualAccount(LocalTime.of(11, 0));
        ts.putState("schedule_operation_enabled", "true");
        ts.putState("schedule_stop_enabled", "true");
        ts.putState("schedule_stop_time", "15:30");
        ts.setAutoTradeEnabled(true);
        AlarmManager alarms = (AlarmManager) HostTestSupport.app().getSystemService(Context.ALARM_SERVICE);
        JobScheduler jobs = (JobScheduler) HostTestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED}) {
            // Addressed to this app's own package so that its receiver gets the broadcast. The
            // main looper is idled so the receiver finishes before the checks.
            HostTestSupport.app().sendBroadcast(new Intent(action).setPackage(HostTestSupport.app().getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // preopen, operation and stop
            assertEquals(action, 3, shadowOf(alarms).getScheduledAlarms().size());
            assertNotNull(shadowOf(jobs).getPendingJob(2001));
            // The restore records the action that triggered it.
            assertEquals(action, ts.database.getAppState("schedule_restore_event"));
            // Stops the service started by the restore, and cancels the jobs so that the second
            // pass must schedule job 2001 again.
            HostTestSupport.destroy(HostTestSupport.startRequestedService("com.avs.aaa.AUTO_TRADE_START"));
            jobs.cancelAll();
        }
    }
}
