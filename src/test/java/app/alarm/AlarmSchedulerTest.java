/*
 * Runs AlarmScheduler.rescheduleAll three times against Robolectric's shadow alarm and job
 * services, checking the number of scheduled alarms and the status strings stored in app state
 * after each run. The order matters: exact alarms are first denied, then granted, and then the
 * explicit-exit flag is set, with each step starting from the previous step's state.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.AvsApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    @After
    public void tearDown() {
        // Puts the shadow's static permission flag back, so a test that fails after setting it to
        // false does not leave it disabled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void statusesFollowRegistrationAndAnExplicitExitCancelsEverything() {
        AvsApplication app = (AvsApplication) RuntimeEnvironment.getApplication();
        TradingService ts = app.repository;
        // Only operation and intraday are enabled, which is why the auto-trade and stop statuses
        // below stay at the disabled text while these two report the permission problem.
        ts.putState("schedule_operation_enabled", "true");
        ts.putState("schedule_intraday_enabled", "true");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // With exact alarms denied, rescheduleAll sets no alarm at all, not even the inexact ones.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmScheduler.rescheduleAll(app);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("정확 알람 권한 필요", ts.database.getAppState("schedule_status"));
        assertEquals("정확 알람 권한 필요", ts.database.getAppState("schedule_operation_alarm_status"));
        assertEquals("정확 알람 권한 필요", ts.database.getAppState("schedule_intraday_alarm_status"));
        assertEquals("사용 안 함", ts.database.getAppState("schedule_auto_trade_alarm_status"));
        assertEquals("사용 안 함", ts.database.getAppState("schedule_stop_alarm_status"));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmScheduler.rescheduleAll(app);
        // pre-open, operation and six intraday slots
        assertEquals(8, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("예약됨", ts.database.getAppState("schedule_status"));
        assertEquals("예약됨 6회", ts.database.getAppState("schedule_intraday_alarm_status"));

        // commit rather than apply writes the flag synchronously, so it is stored before the next
        // rescheduleAll runs.
        app.getSharedPreferences("avs_service_lifecycle", Context.MODE_PRIVATE).edit().putBoolean("explicitly_exited", true).commit();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending jobs are cleared first, so a job 2001 found afterwards could only have come from
        // the reschedule.
        jobs.cancelAll();
        AlarmScheduler.rescheduleAll(app);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The empty next-at value shows that the stored time of the operation alarm was cleared
        // along with the alarms.
        assertEquals("", ts.database.getAppState("schedule_operation_next_at"));
        assertNull(shadowOf(jobs).getPendingJob(2001));
    }
}
