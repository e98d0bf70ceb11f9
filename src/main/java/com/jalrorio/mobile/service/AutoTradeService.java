/*
 * Runs automated trading as an Android foreground service: each start command is logged, checked
 * by dispatchCommand against an ordered chain of guards, and then stopped, skipped, handed to a
 * reevaluation worker, or turned into a trading run. A run is one single-thread executor doing the
 * first AutoTradeCycleTask plus a scheduled executor repeating cycles every 30 seconds, both bound
 * to a run token taken from the shared WorkState. Stop paths deactivate the state, bump its
 * revision and call notifyAll on monitor, so a cycle parked in waitWithWakeLock wakes and rechecks
 * its token. The notify methods read unnotified order-plan events and executions from the store's
 * database, post them on a high-importance channel and mark each one notified.
 */
package com.jalrorio.mobile.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AutoTradeCycleResult;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.OrderPlanStatusEvent;
import com.avs.aaa.R;
import com.google.android.gms.internal.ads.PlatformApiCalls;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.order.recovery.TradingService;

import app.alarm.AutoTradeCycleTask;
import app.alarm.ServiceMaintenanceTask;
import app.alarm.ScheduleGuard;
import app.alarm.ScheduleWorkerTask;
import app.alarm.ScheduleChecks;
import app.alarm.WakeLockHandoff;
import app.alarm.SerialExecutor;
import app.alarm.WorkState;

public final class AutoTradeService extends Service {
    public static final int NONE = 0;
    private static final String NOTIFICATION_CHANNEL_ID = "avs_auto_trade";
    private static final String TRADE_NOTIFICATION_CHANNEL_ID = "avs_trade_execution";
    private static final int FOREGROUND_NOTIFICATION_ID = 2101;
    /**
     * 30 × 60,000 = 1,800,000 ms; notifyOrderPlanEvents only loads status events newer than now
     * minus this window.
     */
    private static final long ORDER_PLAN_NOTIFICATION_WINDOW_MS = 30 * 60_000L;
    /**
     * Added to the wait so the interval wake lock times out on its own shortly after the wait: a
     * 30,000 ms delay holds the lock for at most 60,000 ms.
     */
    private static final int SCHEDULE_WAKE_MARGIN_MS = 30_000;
    /**
     * A null intent, which is what a restart of a sticky service delivers, is handled as this
     * start action by dispatchCommand.
     */
    private static final String ACTION_START = "com.avs.aaa.AUTO_TRADE_START";
    private static final String ACTION_STOP = "com.avs.aaa.AUTO_TRADE_STOP";
    private static final String ACTION_SCHEDULED_STOP = "com.avs.aaa.SCHEDULED_STOP";
    private static final String ACTION_SCHEDULED_OPERATION = "com.avs.aaa.RUN_SCHEDULED_OPERATION";
    private static final String ACTION_INTRADAY_REEVALUATION = "com.avs.aaa.RUN_INTRADAY_REEVALUATION";

    /**
     * Taken from the application in onCreate, so it is set before any command arrives; the notify
     * methods synchronize on it while reading its database.
     */
    public TradingService store;
    public int cycleCount;
    public volatile long lastCheckedAt;
    /**
     * waitWithWakeLock waits on this lock, and every stop or restart path calls notifyAll on it
     * after changing state, so waiting cycles end early.
     */
    public final Object monitor = new Object();
    /**
     * Created by scheduleCycles and shut down and set to null by cancelScheduledCycles; both are
     * synchronized on the service, so the two never interleave.
     */
    public ScheduledExecutorService scheduledExecutor;
    /**
     * Holds the first cycle of the current run; it is replaced on each fresh start and shut down
     * with shutdownNow on stop, conflict and destroy.
     */
    public ExecutorService tradeExecutor;
    /**
     * Created lazily by scheduleReevaluation and recreated whenever it has been shut down.
     */
    public ExecutorService reevaluationExecutor;
    /**
     * cancelScheduledCycles interrupts its worker; onDestroy closes it.
     */
    public final SerialExecutor quoteMaintenance =
            new SerialExecutor("AVS-quote-maintenance");
    /**
     * Receives a ServiceMaintenanceTask with argument 0 after every command unless the user has
     * explicitly exited; closed in onDestroy.
     */
    public final SerialExecutor scheduleRepair =
            new SerialExecutor("AVS-schedule-repair");
    /**
     * Reads of active, revision and the counters are done inside synchronized (state) blocks.
     */
    public final WorkState state = new WorkState();
    /**
     * Bound to the main looper, so work posted by postCleanup runs on the main thread after the
     * current command returns.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a scheduled start has not yet been acknowledged with reportScheduleStart;
     * stopTrading writes a stopped schedule status only in that case.
     */
    public volatile boolean scheduleStartPending;
    /**
     * Holds how long the final log write of a wait took, measured from just before logging, not
     * the length of the wait itself.
     */
    public volatile long lastWaitDurationMs;

    /**
     * Throws when the current thread was interrupted or the supplier reports that work should stop.
     */
    public static void throwIfStopped(BooleanSupplier stillRunning) throws InterruptedException {
        // isInterrupted reads the flag without clearing it, so callers further up still see the
        // interrupt after this throws.
        if (Thread.currentThread().isInterrupted() || !stillRunning.getAsBoolean()) {
            throw new InterruptedException("운용 중지 · 후속 작업 보류");
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Must come first: every later callback and every task built with this service reaches the
        // repository through store.
        store = ((AvsApplication) getApplication()).repository;
        // Low-importance channel for the ongoing status notification built by buildNotification.
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "자동매매 상태",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("AVS 백그라운드 자동매매 실행 상태");
        // High-importance, vibrating channel used only by showTradeNotification for orders and
        // executions.
        NotificationChannel tradeChannel = new NotificationChannel(
                TRADE_NOTIFICATION_CHANNEL_ID,
                "매매 체결 알림",
                NotificationManager.IMPORTANCE_HIGH
        );
        tradeChannel.setDescription("AVS 주문 접수·부분체결·체결 완료 알림");
        tradeChannel.enableVibration(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not duplicate it, so running this on each
        // onCreate is harmless.
        manager.createNotificationChannel(channel);
        manager.createNotificationChannel(tradeChannel);
    }



    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // elapsedRealtime keeps counting during deep sleep while uptimeMillis does not; logTiming
        // reports their difference as suspended time.
        long startElapsed = SystemClock.elapsedRealtime();
        long startAwake = SystemClock.uptimeMillis();
        try {
            // Every command except a plain stop posts the foreground notification at once, before
            // any slower work runs.
            if (intent == null || !ACTION_STOP.equals(intent.getAction())) {
                promoteToForeground("자동매매 서비스 연결 중");
            }
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // delayMs is the time since the sender stamped avs_handoff_elapsed, e.g. stamped at
            // 10,000 and read at 10,450 gives 450; it is -1 when the extra is absent, and a null
            // intent is logged as "restore".
            store.logEvent(
                    "service_command",
                    "action=" + (intent == null ? "restore" : intent.getAction())
                            + " delayMs=" + (
                            intent != null && intent.hasExtra("avs_handoff_elapsed")
                                    ? Math.max(
                                    0L,
                                    SystemClock.elapsedRealtime()
                                            - intent.getLongExtra("avs_handoff_elapsed", 0L)
                            )
                                    : -1L
                    )
                            + " idle=" + power.isDeviceIdleMode()
                            + " batteryExempt=" + power.isIgnoringBatteryOptimizations(getPackageName())
            );
            int result = dispatchCommand(intent, startId);
            // Maintenance is queued on the serial repair executor after dispatch, whatever the
            // dispatch result, unless the user has explicitly exited.
            if (!ScheduleChecks.isExplicitlyExited(this)) {
                scheduleRepair.submit(new ServiceMaintenanceTask(this, 0));
            }
            return result;
        } finally {
            // Placed in finally, so the handoff carried by the intent is released and the timing
            // logged even when dispatchCommand throws.
            WakeLockHandoff.releaseHandoff(intent);
            logTiming(
                    "service_command_finished",
                    startElapsed,
                    startAwake
            );
        }
    }

    /**
     * Guards run in a fixed order and the first match returns: stop actions, explicit exit, late
     * scheduled requests past the stop time, scheduled operation or reevaluation, old-version
     * conflict, no account, trading restriction, holiday for scheduled starts, a restore while
     * disabled, an already running loop, and finally a fresh start. START_NOT_STICKY is returned
     * when nothing keeps running, START_STICKY when a run continues, and START_REDELIVER_INTENT
     * for a reevaluation queued while no run is active.
     */
    public final int dispatchCommand(Intent intent, int startId) {
        synchronized (state) {
            // Records the latest startId in state under its lock.
            state.scheduledCount = startId;
        }
        String action = intent == null ? ACTION_START : intent.getAction();
        // Only an explicit scheduled_auto_start extra marks a start as scheduled; restores and
        // manual starts report nothing to the schedule status keys.
        boolean scheduledStart = intent != null
                && intent.getBooleanExtra("scheduled_auto_start", false);
        if (ACTION_STOP.equals(action) || ACTION_SCHEDULED_STOP.equals(action)) {
            if (ACTION_SCHEDULED_STOP.equals(action)) {
                // A scheduled stop still posts a notification first, while a plain stop skips it,
                // as onStartCommand does.
                promoteToForeground("예약 거래 종료");
            }
            stopTrading();
            if (ACTION_SCHEDULED_STOP.equals(action)) {
                store.setAutoTradeStatus(
                        "중지",
                        "거래 종료 예약으로 자동매매를 중지했습니다. 보유종목은 유지됩니다."
                );
                // Holdings are kept; only the trading loop stops, and the schedule stop keys
                // record completion with a wall-clock timestamp.
                store.onScheduledStop();
                store.putState("schedule_stop_status", "완료");
                store.putState(
                        "schedule_stop_completed_at",
                        String.valueOf(System.currentTimeMillis())
                );
                store.putState(
                        "schedule_stop_detail",
                        "자동매매 중지 · 보유종목 유지 · 접수 주문은 별도 체결 확인"
                );
            }
            return START_NOT_STICKY;
        }
        // stopSelf(startId) stops the service only if no newer start has arrived since, and the
        // notification just posted is then removed.
        if (ScheduleChecks.isExplicitlyExited(this)) {
            promoteToForeground("사용자 서비스 종료 상태");
            stopSelf(startId);
            stopForeground(STOP_FOREGROUND_REMOVE);
            return START_NOT_STICKY;
        }

        // Any of the three timed triggers counts as reserved and is checked against the configured
        // stop time below.
        boolean reserved = scheduledStart
                || ACTION_SCHEDULED_OPERATION.equals(action)
                || ACTION_INTRADAY_REEVALUATION.equals(action);
        // Only when schedule stop is enabled and the current Seoul time is past the stop time; a
        // late scheduled start then writes schedule_auto_trade_status, an intraday request
        // schedule_intraday_status, and any other schedule_operation_status.
        if (reserved && "true".equals(store.database.getAppState("schedule_stop_enabled"))) {
            boolean pastStop = store.getScheduleSettings()
                    .pastStopTime(ZonedDateTime.now(ZoneId.of("Asia/Seoul")));
            if (pastStop) {
                promoteToForeground("거래 종료 이후 예약 생략");
                String target = scheduledStart ? "schedule_auto_trade"
                        : ACTION_INTRADAY_REEVALUATION.equals(action)
                        ? "schedule_intraday" : "schedule_operation";
                store.putState(target.concat("_status"), "거래 종료 이후 생략");
                store.putState(
                        target.concat("_detail"),
                        "지연 전달된 예약 요청 · 자동매매를 다시 시작하지 않습니다."
                );
                postCleanup();
                synchronized (state) {
                    // A skipped late request keeps the service sticky only if a run was already
                    // active before it arrived.
                    if (!state.active) {
                        return START_NOT_STICKY;
                    }
                }
                return START_STICKY;
            }
        }
        if (ACTION_SCHEDULED_OPERATION.equals(action)
                || ACTION_INTRADAY_REEVALUATION.equals(action)) {
            // The slot index comes from the intraday_slot_index extra and defaults to -1 when it
            // is missing.
            boolean reevaluation = ACTION_INTRADAY_REEVALUATION.equals(action);
            promoteToForeground(reevaluation ? "장중 재판단 준비" : "예약 운용 준비");
            scheduleReevaluation(
                    intent == null ? -1 : intent.getIntExtra(
                            "intraday_slot_index",
                            -1
                    ),
                    reevaluation
            );
            synchronized (state) {
                if (!state.active) {
                    // With no active run, redelivery lets the system hand this same intent back if
                    // the process dies before the worker finishes.
                    return START_REDELIVER_INTENT;
                }
            }
            return START_STICKY;
        }
        // Mirrors stopTrading but leaves the persisted auto-trade enabled flag untouched and
        // reports failure for a scheduled start.
        if (ScheduleChecks.disableOldAutoTrade(this, store)) {
            promoteToForeground("구버전 AVS 감지 · 자동매매 중지");
            state.deactivate();
            state.bumpRevision();
            if (scheduledStart) {
                reportScheduleStart(
                        "구버전 AVS(2.5.50 이하)가 함께 설치되어 자동매매를 중지했습니다. 구버전 앱의 자동매매를 중지하고 앱을 삭제한 뒤 다시 시작하세요.",
                        false
                );
            }
            cancelScheduledCycles();
            synchronized (monitor) {
                monitor.notifyAll();
            }
            if (tradeExecutor != null) {
                tradeExecutor.shutdownNow();
            }
            postCleanup();
            return START_NOT_STICKY;
        }
        // These early failure returns deactivate state without cancelling scheduled cycles.
        if (!store.isAccountConnected()) {
            promoteToForeground("계좌 연결이 필요합니다.");
            state.deactivate();
            store.setAutoTradeStatus("오류", "계좌 연결이 필요합니다.");
            if (scheduledStart) {
                reportScheduleStart("계좌 연결이 필요합니다.", false);
            }
            postCleanup();
            return START_NOT_STICKY;
        }
        String restriction = store.tradingRestriction();
        // An empty string means no restriction; any other text becomes the notification text and
        // the status detail.
        if (!restriction.isEmpty()) {
            promoteToForeground(restriction);
            state.deactivate();
            store.setAutoTradeStatus("제한", restriction);
            if (scheduledStart) {
                reportScheduleStart(restriction, false);
            }
            postCleanup();
            return START_NOT_STICKY;
        }
        // The holiday check applies only to scheduled starts; a manual start on a holiday goes on.
        if (scheduledStart
                && !KoreaTradingCalendar.isPotentialTradingDay(
                LocalDate.now(ZoneId.of("Asia/Seoul"))
        )) {
            promoteToForeground("한국시장 휴장일 · 자동매매 시작 생략");
            state.deactivate();
            reportScheduleStart(
                    "한국시장 휴장일 · 자동주문을 실행하지 않았습니다.",
                    false
            );
            postCleanup();
            return START_NOT_STICKY;
        }
        // A system restore without a persisted enabled flag just shows a stopped notification and
        // cleans up.
        if (intent == null && !store.isAutoTradeEnabled()) {
            promoteToForeground("자동매매 중지 상태");
            postCleanup();
            return START_NOT_STICKY;
        }
        boolean active;
        synchronized (state) {
            active = state.active;
        }
        // An active, enabled run with a live executor is kept instead of being restarted; waiters
        // are woken so the loop continues at once.
        if (active && store.isAutoTradeEnabled()
                && tradeExecutor != null
                && !tradeExecutor.isShutdown()
                && !tradeExecutor.isTerminated()) {
            store.markAutoTradeResumed();
            if (scheduledStart) {
                // If preparation is not finished yet, the acknowledgement is deferred by leaving
                // scheduleStartPending set.
                if (store.isAutoTradePrepared()) {
                    reportScheduleStart("준비 완료 · 기존 자동매매 실행 유지", true);
                } else {
                    scheduleStartPending = true;
                }
            }
            synchronized (monitor) {
                monitor.notifyAll();
            }
            return START_STICKY;
        }
        promoteToForeground("자동매매 서비스 연결 중");
        // Persists the enabled flag and resets the preparation keys before any work runs, so
        // status screens show a fresh preparation.
        store.setAutoTradeEnabled(true);
        store.putState("auto_preparation_status", "준비 중");
        store.putState("auto_preparation_stage", "계좌 확인");
        store.putState("auto_preparation_error", "");
        store.setAutoTradeStatus(
                "자동매매 준비 중",
                "계좌 확인 → 추천종목분석 → 주문계획 생성"
        );
        // Wakes cycles of a previous run so they leave their wait before that run's executor is
        // shut down below.
        synchronized (monitor) {
            monitor.notifyAll();
        }
        if (tradeExecutor != null) {
            tradeExecutor.shutdownNow();
        }
        // This token ties both the one-shot task and the periodic cycles to this run; the
        // scheduled flag is copied so a later stop can mark the schedule stopped.
        long runToken = state.nextToken();
        scheduleStartPending = scheduledStart;
        if (scheduledStart) {
            store.putState("schedule_auto_trade_status", "준비 중");
            store.putState(
                    "schedule_auto_trade_detail",
                    "계좌·추천종목·주문계획 준비 중"
            );
        }
        // The first cycle runs here with argument 0 while scheduleCycles starts periodic cycles
        // with argument 1, both with the same token.
        tradeExecutor = Executors.newSingleThreadExecutor();
        tradeExecutor.execute(
                new AutoTradeCycleTask(
                        this,
                        runToken,
                        0
                )
        );
        scheduleCycles(runToken);
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public final void onDestroy() {
        // State changes come before notifyAll so woken waiters see the run as ended, and the store
        // is shut down only after the executors were told to stop.
        state.deactivate();
        state.bumpRevision();
        cancelScheduledCycles();
        quoteMaintenance.close();
        scheduleRepair.close();
        synchronized (monitor) {
            monitor.notifyAll();
        }
        if (tradeExecutor != null) {
            tradeExecutor.shutdownNow();
        }
        if (reevaluationExecutor != null) {
            reevaluationExecutor.shutdownNow();
        }
        store.shutdown();
        super.onDestroy();
    }

    /**
     * Synchronized on the service like scheduleCycles; it reads state.revision without advancing
     * it, so a reevaluation does not start a new run, and it passes the queue time and slot index
     * to the worker.
     */
    public final synchronized void scheduleReevaluation(
            int configuredSlotIndex,
            boolean triggerIntradayState
    ) {
        if (reevaluationExecutor == null
                || reevaluationExecutor.isShutdown()
                || reevaluationExecutor.isTerminated()) {
            reevaluationExecutor = Executors.newSingleThreadExecutor();
        }
        synchronized (state) {
            state.pendingCount += 1;
        }
        long runToken;
        synchronized (state) {
            runToken = state.revision;
        }
        ScheduleGuard guard = new ScheduleGuard(
                this,
                runToken,
                1
        );
        long queuedElapsed = SystemClock.elapsedRealtime();
        reevaluationExecutor.execute(
                new ScheduleWorkerTask(
                        this,
                        triggerIntradayState,
                        guard,
                        queuedElapsed,
                        configuredSlotIndex
                )
        );
    }

    /**
     * Order matters: state is deactivated before waiters are woken, cycles are cancelled and the
     * executor is shut down, and cleanup is posted last to the main thread.
     */
    public final void stopTrading() {
        state.deactivate();
        state.bumpRevision();
        if (scheduleStartPending) {
            store.putState("schedule_auto_trade_status", "중지");
            store.putState(
                    "schedule_auto_trade_detail",
                    "사용자 중지 · 준비 및 신규 주문 중단"
            );
        }
        scheduleStartPending = false;
        store.setAutoTradeEnabled(false);
        cancelScheduledCycles();
        synchronized (monitor) {
            monitor.notifyAll();
        }
        if (tradeExecutor != null) {
            tradeExecutor.shutdownNow();
        }
        postCleanup();
    }

    /**
     * Failure and success both write status and detail; only success adds a wall-clock completion
     * timestamp.
     */
    public final void reportScheduleStart(String detail, boolean success) {
        store.logEvent(
                "schedule_start_ack",
                "success=" + success + " " + detail
        );
        store.putState(
                "schedule_auto_trade_status",
                success ? "완료" : "실패"
        );
        store.putState("schedule_auto_trade_detail", detail);
        if (success) {
            store.putState(
                    "schedule_auto_trade_completed_at",
                    String.valueOf(System.currentTimeMillis())
            );
        }
    }

    public final void postCleanup() {
        // Runs maintenance with argument 1 on the main thread, unlike the argument 0 task queued
        // on scheduleRepair.
        mainHandler.post(new ServiceMaintenanceTask(this, 1));
    }

    /**
     * Interrupts the quote worker and shuts down the scheduler; setting it to null lets the next
     * scheduleCycles create a fresh one.
     */
    public final synchronized void cancelScheduledCycles() {
        quoteMaintenance.interruptWorker();
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
    }

    /**
     * Cancels any previous schedule first; with a fixed delay of 30 s starting at 0, a cycle
     * taking 12 s runs at 0 s, then 42 s, then 84 s, because the delay counts from the end of each
     * cycle.
     */
    public final synchronized void scheduleCycles(long runToken) {
        cancelScheduledCycles();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutor.scheduleWithFixedDelay(
                new AutoTradeCycleTask(
                        this,
                        runToken,
                        1
                ),
                0L,
                30L,
                TimeUnit.SECONDS
        );
    }


    public final boolean awaitNextCycle(long runToken, long delayMs) {
        // A wake lock is used only inside the auto-trading window and when monitoring is enabled;
        // otherwise the wait may stretch while the device sleeps.
        boolean monitorAfterTrading = KoreaMarketSession.isAutoTradingWindow()
                && store.isMonitoringEnabled();
        return waitWithWakeLock(
                runToken,
                delayMs,
                monitorAfterTrading
        );
    }

    /**
     * Waits up to {@code delayMs} and returns whether {@code runToken} is still the current run.
     */
    public final boolean waitWithWakeLock(
            long runToken,
            long delayMs,
            boolean monitoring
    ) {
        long startElapsed = SystemClock.elapsedRealtime();
        long startAwake = SystemClock.uptimeMillis();
        PowerManager.WakeLock wakeLock = null;
        try {
            // The lock is requested with a timeout, so it expires even if release were skipped.
            if (monitoring) {
                PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = power.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "AVS:AutoTradeInterval"
                );
                wakeLock.acquire(
                        delayMs + SCHEDULE_WAKE_MARGIN_MS
                );
            }
            // Checking the token while holding monitor means a stop made before this point returns
            // at once, and a stop made later wakes the wait through notifyAll.
            synchronized (monitor) {
                if (!state.isCurrentToken(runToken)) {
                    return false;
                }
                monitor.wait(delayMs);
            }
            // The token is checked again because the wait may end by timeout, by notifyAll or
            // spuriously.
            return state.isCurrentToken(runToken);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so throwIfStopped and other callers still see it.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // isHeld is checked first because the timed lock may already have expired.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            long elapsedWait = Math.max(
                    0L,
                    SystemClock.elapsedRealtime() - startElapsed
            );
            long awakeWait = Math.max(
                    0L,
                    SystemClock.uptimeMillis() - startAwake
            );
            // Example: delay 30,000, elapsed 95,000 and awake 31,000 give suspendedMs 64,000 and
            // awakeOverrunMs 1,000.
            long suspendedWait = Math.max(0L, elapsedWait - awakeWait);
            long logStarted = SystemClock.elapsedRealtime();
            store.logEvent(
                    "auto_cycle_wait",
                    "expectedMs=" + delayMs
                            + " elapsedMs=" + elapsedWait
                            + " awakeMs=" + awakeWait
                            + " suspendedMs=" + suspendedWait
                            + " awakeOverrunMs=" + Math.max(0L, awakeWait - delayMs)
                            + " monitoring=" + monitoring
            );
            lastWaitDurationMs = SystemClock.elapsedRealtime() - logStarted;
        }
    }

    public final int cleanupTrades() {
        long startElapsed = SystemClock.elapsedRealtime();
        long startAwake = SystemClock.uptimeMillis();
        store.logEvent("auto_cleanup_started", "");
        try {
            // The count comes from store.runAutoCleanup, and the finally block logs timing even if
            // it throws.
            return store.runAutoCleanup();
        } finally {
            logTiming(
                    "auto_cleanup_finished",
                    startElapsed,
                    startAwake
            );
        }
    }

    public final void logTiming(
            String category,
            long startElapsed,
            long startAwake
    ) {
        // Each difference is clamped at zero, so the log never shows negative durations.
        long elapsed = Math.max(
                0L,
                SystemClock.elapsedRealtime() - startElapsed
        );
        long awake = Math.max(0L, SystemClock.uptimeMillis() - startAwake);
        store.logEvent(
                category,
                "elapsedMs=" + elapsed
                        + " awakeMs=" + awake
                        + " suspendedMs=" + Math.max(0L, elapsed - awake)
        );
    }

    public final void updateOngoingNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the foreground notification ID replaces the status text in place.
        manager.notify(FOREGROUND_NOTIFICATION_ID, buildNotification(text));
    }

    public final void notifySubmittedOrders(AutoTradeCycleResult cycleResult) {
        List<String> submittedDetails = cycleResult.submittedDetails;
        if (submittedDetails != null) {
            for (String detail : submittedDetails) {
                String line = detail + " · 체결 확인 중";
                // One notification per detail string, keyed by its hashCode, so an identical
                // detail replaces the earlier notification.
                showTradeNotification("주문 접수", detail.hashCode(), line);
            }
        }
    }

    public final void notifyOrderPlanEvents() {
        long since = System.currentTimeMillis() - ORDER_PLAN_NOTIFICATION_WINDOW_MS;
        TradingService current = store;
        List<OrderPlanStatusEvent> events;
        // Loading happens under the store's lock; showing and marking happen after the lock is
        // released, one event at a time.
        synchronized (current) {
            events = current.database.loadUnnotifiedStatusEvents(since);
        }
        for (OrderPlanStatusEvent event : events) {
            showTradeNotification(
                    event.title,
                    event.eventKey.hashCode(),
                    event.detail
            );
            store.markNotified(event.eventKey);
        }
    }

    public final void notifyExecutions() {
        TradingService current = store;
        List<BrokerExecution> executions;
        synchronized (current) {
            // Executions are filtered by account and by today's Seoul date in yyyyMMdd form.
            LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
            executions = current.database.loadUnnotifiedExecutions(
                    current.accountKey(),
                    today.format(DateTimeFormatter.BASIC_ISO_DATE)
            );
        }
        for (BrokerExecution execution : executions) {
            // A positive remaining quantity makes it a partial fill and appends the remainder; an
            // empty side falls back to a generic label and an empty name to the ticker.
            String title = execution.remainingQuantity > 0 ? "부분 체결" : "체결 완료";
            String side = execution.side == null || execution.side.isEmpty() ? "주문" : execution.side;
            String name = execution.name == null || execution.name.isEmpty() ? execution.ticker : execution.name;
            String detail = side + " " + name + " "
                    + execution.quantity + "주 · "
                    + String.format(Locale.KOREA, "%,d원", execution.price)
                    + (execution.remainingQuantity > 0
                    ? " · 잔량 " + execution.remainingQuantity + "주"
                    : "");
            showTradeNotification(title, execution.executionKey.hashCode(), detail);
            // The notified key is the account key, a colon and the execution key, while the
            // notification ID uses only the execution key.
            store.markNotified(current.accountKey() + ":" + execution.executionKey);
        }
    }

    public final void showTradeNotification(String title, int identity, String text) {
        // Passing identity as the request code gives each trade notification its own
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                identity,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new Notification.Builder(this, TRADE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_avs)
                .setContentTitle("AVS " + title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setTimeoutAfter(86_400_000L)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // IDs land in 3,000..102,999: identity -123,456,789 gives remainder -56,789, absolute
        // 56,789, ID 59,789; different hashes can share an ID.
        manager.notify(3_000 + Math.abs(identity % 100_000), notification);
    }

    public final Notification buildNotification(String text) {
        // Request code 0 opens the main activity; request code 1 below sends ACTION_STOP back to
        // this service through the "중지" action.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent stopIntent = PendingIntent.getService(
                this,
                1,
                new Intent(this, AutoTradeService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_avs)
                .setContentTitle("AVS 자동매매")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, "중지", stopIntent)
                .build();
    }

    public final void promoteToForeground(String text) {
        Notification notification = buildNotification(text);
        // On API 34 and later the notification goes through
        // PlatformApiCalls.startSpecialUseForeground; earlier versions call startForeground with
        // ID 2101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PlatformApiCalls.startSpecialUseForeground(
                    this,
                    notification
            );
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

}
