/*
 * Runs background sync jobs through JobScheduler, using three job ids. Job 2001 repeats every 30
 * minutes, persists across reboots, and backs off exponentially from 5 minutes. Job 2002 is a
 * one-shot that waits at least 65 seconds. Job 2003 runs as soon as any network is available. Each
 * job reaches onStartJob, which hands the work to a single background thread. runWatchdog records
 * a heartbeat, re-arms alarms, runs either the preopen sync or the periodic sync, and then
 * restarts auto trading or clears a stale session.
 */
package com.jalrorio.mobile.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.lifecycle.ActionRunnable;

import com.jalrorio.mobile.AvsApplication;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.alarm.AlarmScheduler;
import app.alarm.ScheduleChecks;

public final class SyncJobService extends JobService {

    public static final int DEFAULT_VALUE = 0;

    /**
     * A single thread runs the queued jobs one at a time, in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static boolean schedulePeriodicSync(Context context) {
        if (ScheduleChecks.isExplicitlyExited(context)) {
            return false;
        }
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        JobInfo existing = scheduler.getPendingJob(2001);
        // Scheduling the same id replaces the pending job and restarts its period, so a persisted
        // job is kept as it is. A non-persisted one is replaced.
        if (existing != null && existing.isPersisted()) {
            return true;
        }
        JobInfo job =
                new JobInfo.Builder(2001, new ComponentName(context, SyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(30L * 60L * 1_000L)
                        .setPersisted(true)
                        .setBackoffCriteria(5L * 60L * 1_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build();
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    public static boolean scheduleOneShotSync(Context context, boolean urgent) {
        if (ScheduleChecks.isExplicitlyExited(context)) {
            return false;
        }
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        // A non-urgent request keeps any pending job 2002. An urgent one replaces it, which
        // restarts the 65,000 ms wait.
        if (!urgent && scheduler.getPendingJob(2002) != null) {
            return true;
        }
        JobInfo job =
                new JobInfo.Builder(2002, new ComponentName(context, SyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(65L * 1_000L)
                        .build();
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    public static void scheduleImmediateSync(Context context) {
        if (ScheduleChecks.isExplicitlyExited(context)) {
            return;
        }
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An immediate sync is skipped while job 2003 is still pending. The result of schedule()
        // is not checked.
        if (scheduler == null || scheduler.getPendingJob(2003) != null) {
            return;
        }
        JobInfo job =
                new JobInfo.Builder(2003, new ComponentName(context, SyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(0L)
                        .build();
        scheduler.schedule(job);
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        if (ScheduleChecks.isExplicitlyExited(this)) {
            return false;
        }
        executor.execute(new ActionRunnable(15, this, params));
        // Returning true keeps the job active after this method returns, until jobFinished is
        // called with these params.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the interrupted job under its backoff
        // policy.
        return true;
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts the running task and drops any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void runWatchdog() throws Exception {
        if (ScheduleChecks.isExplicitlyExited(this)) {
            return;
        }
        AvsApplication app = (AvsApplication) getApplication();
        app.repository.putState("schedule_watchdog_at", String.valueOf(System.currentTimeMillis()));
        AlarmScheduler.rescheduleAll(this);
        // With no connected account, or when the old-version check stops auto trading, only the
        // heartbeat and the alarms are refreshed.
        if (ScheduleChecks.disableOldAutoTrade(this, app.repository) || !app.repository.isAccountConnected()) {
            return;
        }
        boolean preopen = ScheduleChecks.isPreopenWindow(ZonedDateTime.now(ZoneId.of("Asia/Seoul")));
        // In the preopen window the preopen sync replaces the periodic sync, and the auto-trade
        // restart is skipped.
        if (preopen) {
            app.repository.runPreopenSync();
            return;
        }
        app.repository.runPeriodicSync();
        // The exit state is checked again because the user may exit while the sync runs.
        if (ScheduleChecks.isExplicitlyExited(this)) {
            return;
        }
        if (app.repository.isAutoTradeEnabled()) {
            if (!app.repository.isAutoTradeRunning()) {
                try {
                    startForegroundService(
                            new Intent(this, AutoTradeService.class)
                                    .setAction("com.avs.aaa.AUTO_TRADE_START"));
                } catch (Exception e) {
                    app.repository.putState("auto_trade_state", "자동매매 복구대기");
                    app.repository.putState(
                            "auto_trade_detail",
                            e.getMessage() == null ? "서비스 재시작 대기" : e.getMessage());
                }
            }
        } else if (app.repository.hasActiveSession() && app.repository.isSessionStale()) {
            app.repository.clearSession();
        }
    }
}
