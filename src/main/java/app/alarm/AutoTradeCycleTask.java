/*
 * Runs one of four jobs chosen by `kind`: the long-lived auto-trade loop (0), a service heartbeat
 * (1), a quote refresh (2), or a debounced timer callback (any other value). In the loop, each
 * pass skips non-trading days, collects the result of an asynchronous preparation run on a private
 * single-thread executor, and starts a new preparation when conditions allow. It then runs a
 * trading cycle under a wake lock, or idles with trade cleanup, or does close-of-session cleanup,
 * and waits before the next pass. Kinds 0–2 act only while `token` is still the service's current
 * `WorkState` token, and they share the service fields `scheduleStartPending`, `cycleCount` and
 * `lastWaitDurationMs`.
 */
package app.alarm;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.jalrorio.mobile.model.AutoTradeCycleResult;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.service.AutoTradeService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import app.market.ExchangeRouter;
import app.timer.ActionTimer;
import app.timer.DebouncedAction;

/**
 * Runnable shared by the auto-trade cycle loop (kind 0), the service heartbeat (kind 1),
 * the quote refresh (kind 2) and debounced timer callbacks (any other kind).
 */
public final class AutoTradeCycleTask implements Runnable {
    /**
     * Selects the branch in `run()` and decides how `target` is cast: `AutoTradeService` for 0–2,
     * `DebouncedAction` otherwise.
     */
    public final int kind;
    public final Object target;
    /**
     * For kinds 0–2 this is compared with the service's `WorkState` token; for other kinds it is
     * compared with the debounced timer's `generation`.
     */
    public final long token;

    public AutoTradeCycleTask(Object target, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    /**
     * Loops until the token is superseded, auto-trade is disabled, a wait returns false, the guard
     * reports stopped, or the thread is interrupted; every exit path shuts down the preparation
     * executor and runs the final cleanup.
     */
    private void runCycleLoop() {
        AutoTradeService service = (AutoTradeService) target;
        long cycleToken = this.token;
        // This guard is the stop check handed to the preparation task and to `runCycle`;
        // `getAsBoolean()` false means this loop should stop.
        ScheduleGuard active = new ScheduleGuard(service, cycleToken, 0);
        try {
            // A single thread, and at most one `Future`, so no more than one preparation is ever
            // in flight; a `preparation` of null means none is running or waiting for collection.
            ExecutorService preparationExecutor = Executors.newSingleThreadExecutor();
            Future<?> preparation = null;
            String message = "";
            // A value of 0 means no wait has been scheduled yet, so the first pass skips the
            // lateness check.
            long nextCheckAt = 0L;
            long preparationBackoffUntil = 0L;
            int preparationFailures = 0;
            // Starts true so the first pass asks for preparation, unless the prepared-plan check
            // below finds a stored plan and clears it.
            boolean preparationPending = true;
            try {
                while (service.state.isCurrentToken(cycleToken) && service.store.isAutoTradeEnabled()) {
                    long loopStartedAt = SystemClock.elapsedRealtime();
                    if (nextCheckAt > 0L) {
                        // Example: a wait due to end at 100_000 ms with the pass starting at
                        // 135_000 ms gives 35_000 ms late, which is over the 30 s limit and gets
                        // logged.
                        long loopDelay = loopStartedAt - nextCheckAt;
                        if (loopDelay > 30_000L) {
                            service.store.logEvent("auto_loop_delay", "lateMs=" + loopDelay
                                    + " waitReportMs=" + service.lastWaitDurationMs);
                        }
                    }
                    // Uses the Seoul calendar date whatever the device time zone; on a non-trading
                    // day both preparation and the cycle are skipped, and the loop rechecks every
                    // 15 minutes.
                    if (!KoreaTradingCalendar.isPotentialTradingDay(
                            LocalDate.now(ZoneId.of("Asia/Seoul")))) {
                        service.store.setAutoTradeStatus("휴장일 대기",
                                "한국시장 휴장일 · 계좌 주문 API를 호출하지 않습니다.");
                        service.updateOngoingNotification("휴장일 대기 · 자동주문 없음");
                        nextCheckAt = SystemClock.elapsedRealtime() + 900_000L;
                        if (!service.waitWithWakeLock(cycleToken, 900_000L, false)) break;
                        continue;
                    }
                    // One minute between passes; only a failed cycle lengthens it, and only for
                    // that one pass.
                    long waitMillis = 60_000L;
                    // Collected only once `isDone()`, so `get()` returns at once and never blocks
                    // the loop while preparation runs.
                    if (preparation != null && preparation.isDone()) {
                        try {
                            try {
                                preparation.get();
                            } catch (ExecutionException e) {
                                Throwable cause = e.getCause();
                                if (cause instanceof Exception) {
                                    throw (Exception) cause;
                                }
                                throw new IllegalStateException("Preparation failed", cause);
                            }
                            preparation = null;
                            // A throw here lands in the catch below, which leaves the loop when
                            // the guard is inactive rather than treating it as a preparation
                            // failure.
                            AutoTradeService.throwIfStopped(active);
                            // Success resets the backoff so the next failure waits one minute
                            // again.
                            preparationFailures = 0;
                            if (service.scheduleStartPending) {
                                service.reportScheduleStart("계좌·추천종목·주문계획 준비 완료 · 조건 충족 시 자동매매",
                                        true);
                                service.scheduleStartPending = false;
                            }
                            message = "";
                            preparationPending = false;
                        }
                        catch (Exception e) {
                            preparation = null;
                            // Shutdown or interruption exits without recording a backoff or
                            // failure status.
                            if (!active.getAsBoolean() || Thread.currentThread().isInterrupted()) break;
                            message = e.getMessage() == null
                                    ? e.getClass().getSimpleName() : e.getMessage();
                            // Back off 1, 2, 4, then 8 minutes.
                            long backoffMillis = Math.min(8L, 1L << Math.min(3, preparationFailures++))
                                    * 60_000L;
                            // The counter is post-incremented, so failures 1, 2, 3 and 4+ wait 1,
                            // 2, 4 and 8 minutes; it resets only on a successful preparation.
                            preparationBackoffUntil = SystemClock.elapsedRealtime() + backoffMillis;
                            if (service.scheduleStartPending) {
                                service.reportScheduleStart("준비 실패 · " + message, false);
                            }
                            service.store.setAutoTradeStatus("준비 재시도 대기",
                                    message + " · 신규매수·종목 교체 보류 · "
                                    + backoffMillis / 60_000L + "분 후 재시도");
                            // Requests a new preparation once the backoff passes, though the
                            // prepared-plan check below clears it again if the store still holds a
                            // prepared plan.
                            preparationPending = true;
                        }
                    }
                    // Reuses a plan the store already marks prepared, for example one made before
                    // this loop started, without launching a new preparation; the schedule-start
                    // report fires only once because the flag is then cleared.
                    if (preparation == null && service.store.isAutoTradePrepared()) {
                        if (service.scheduleStartPending) {
                            service.reportScheduleStart("예약 준비 완료 · 검증된 주문계획 사용",
                                    true);
                            service.scheduleStartPending = false;
                        }
                        message = "";
                        preparationPending = false;
                    }
                    // Starts preparation only when none is in flight, the store's preparation lock
                    // is not held, and the session is open. A virtual config additionally needs
                    // the auto-trading window with auto orders on, while a non-virtual config does
                    // not. Preparation must also still be needed, and any backoff must have
                    // elapsed; the initial backoff of 0 allows an immediate start.
                    if (preparation == null
                            && !((ReentrantLock) service.store.preparationGate.target).isLocked()
                            && service.store.isSessionOpen()
                            && (!service.store.configStore.loadConfig().isVirtual()
                            || (KoreaMarketSession.isAutoTradingWindow()
                            && service.store.isAutoOrderEnabled()))
                            && (preparationPending || !service.store.isAutoTradePrepared())
                            && SystemClock.elapsedRealtime() >= preparationBackoffUntil) {
                        AutoPreparationTask task = new AutoPreparationTask(service, cycleToken, active);
                        if (preparation != null) {
                            throw new IllegalStateException("Preparation already pending");
                        }
                        // The task runs on the executor thread; setting `message` makes
                        // `freshCycle` false while preparation is outstanding.
                        preparation = preparationExecutor.submit(task);
                        message = "계좌·추천종목·주문계획 준비 중";
                    }
                    if (!active.getAsBoolean()) break;
                    // A fresh cycle needs no preparation in flight, no pending failure message and
                    // a prepared store; otherwise `runCycle` is still called, but with
                    // `freshCycle` false.
                    boolean freshCycle = preparation == null
                            && message.isEmpty()
                            && service.store.isAutoTradePrepared();
                    boolean nxtEnabled = ExchangeRouter.isRealTradingSupported(service.store.configStore.loadConfig());
                    // The cleanup window is checked first, so it takes precedence over trading
                    // even inside the auto-trading window.
                    boolean cleanupWindow = KoreaMarketSession.isOrderCleanupWindow(nxtEnabled);
                    if (!cleanupWindow) {
                        if (KoreaMarketSession.isAutoTradingWindow() && service.store.isAutoOrderEnabled()) {
                            PowerManager.WakeLock wakeLock = null;
                            try {
                                wakeLock =
                                        ((PowerManager) service.getSystemService(Context.POWER_SERVICE))
                                                .newWakeLock(
                                                        PowerManager.PARTIAL_WAKE_LOCK,
                                                        "AVS:AutoTradeCycle");
                                // The 180 s timeout releases the lock even if the `finally` were
                                // never reached; normally the `finally` releases it earlier.
                                wakeLock.acquire(180_000L);
                                String sessionLabel = KoreaMarketSession.current().label;
                                AutoTradeService.throwIfStopped(active);
                                if (freshCycle) {
                                    service.store.setAutoTradeStatus("자동매매중",
                                            sessionLabel + " · 계좌·체결·시장·주문계획 확인 중");
                                }
                                service.updateOngoingNotification(freshCycle
                                        ? "자동매매중 · " + sessionLabel + " 운용 사이클 실행"
                                        : "일부 자료 재시도 · 정상 종목 기존 계획 개별 검토");
                                // `beginCycle` precedes `runCycle`, and state is persisted before
                                // any submission, plan or execution notifications go out.
                                service.store.beginCycle();
                                service.store.logEvent("auto_cycle_started",
                                        "elapsed=" + SystemClock.elapsedRealtime());
                                AutoTradeCycleResult cycle = service.store.runCycle(active, freshCycle);
                                AutoTradeService.throwIfStopped(active);
                                service.store.persistState();
                                service.store.logEvent("auto_cycle_finished", cycle.summary());
                                service.notifySubmittedOrders(cycle);
                                service.notifyOrderPlanEvents();
                                service.notifyExecutions();
                                AutoTradeService.throwIfStopped(active);
                                String activeEngine =
                                        service.store.database.getAppState("active_engine");
                                // An empty `active_engine` or `new_buy_restriction` value leaves
                                // that part out of the summary.
                                String cycleSummary =
                                        service.store.marketSession().label + " · "
                                                + cycle.summary()
                                                + (activeEngine.isEmpty() ? ""
                                                : " · 엔진 " + activeEngine);
                                String newBuyState =
                                        service.store.database.getAppState("new_buy_restriction");
                                if (!newBuyState.isEmpty()) {
                                    cycleSummary += " · " + newBuyState;
                                }
                                if (freshCycle) {
                                    service.store.setAutoTradeStatus("자동매매중", cycleSummary);
                                    service.updateOngoingNotification("자동매매중 · " + cycleSummary);
                                } else {
                                    service.store.setAutoTradeStatus("자동매매중",
                                            "일부 자료 재시도 · " + message
                                                    + " · 정상 종목 기존 계획 개별 검토 · "
                                                    + cycle.summary());
                                }
                                // Only a completed cycle resets the failure count kept on the
                                // service, so the count survives across loops that share the
                                // service.
                                service.cycleCount = 0;
                            } catch (Exception cycleError) {
                                // Stop or interrupt exits without counting a failure; the
                                // `finally` still releases the wake lock.
                                if (!active.getAsBoolean() || Thread.currentThread().isInterrupted()) break;
                                service.cycleCount++;
                                String failure = cycleError.getMessage() == null
                                        ? cycleError.getClass().getSimpleName() : cycleError.getMessage();
                                service.store.recordFailure(failure);
                                service.store.logEvent("auto_cycle_failed",
                                        cycleError.getClass().getSimpleName());
                                // `cycleCount` 1, 2, 3 and 4+ give 1, 2, 4 and 8 minutes, because
                                // the shift is capped at 3.
                                long retryMinutes = Math.min(15L, 1L << Math.min(3, service.cycleCount - 1));
                                service.store.setAutoTradeStatus("자동매매 복구대기",
                                        failure + " · 서비스 유지 · " + retryMinutes
                                                + "분 후 재시도 (" + service.cycleCount + "회)");
                                service.updateOngoingNotification("자동매매 오류 · 서비스 유지 · "
                                        + retryMinutes + "분 후 재시도");
                                waitMillis = 60_000L * retryMinutes;
                            } finally {
                                if (wakeLock != null && wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                            }
                        } else {
                            // Outside the trading window, or with auto orders off, trades are
                            // cleaned up without running a cycle. The status depends on whether
                            // the plan is fresh and whether the session is open; the middle case
                            // updates only the notification, so the status keeps the
                            // preparation-retry text set earlier.
                            service.cleanupTrades();
                            String pauseDetail = service.store.isSessionOpen()
                                    ? KoreaMarketSession.current().label + " · 자동 주문 일시정지"
                                    : "다음 NXT/정규장 대기";
                            if (freshCycle) {
                                service.store.setAutoTradeStatus("자동매매 대기", "준비 완료 · " + pauseDetail);
                                service.updateOngoingNotification("자동매매 대기 · " + pauseDetail);
                            } else if (service.store.isSessionOpen()) {
                                service.updateOngoingNotification("준비 재시도 대기 · " + message);
                            } else {
                                service.store.setAutoTradeStatus("개장 대기",
                                        "장 종료 · 개장 후 새 시세로 자동매매 준비");
                                service.updateOngoingNotification("개장 대기 · 개장 후 계좌·시세·주문계획 재확인");
                            }
                        }
                    } else {
                        // Inside the cleanup window, the returned count of closed reservations is
                        // shown in the notification only when above zero; the stored cleanup
                        // detail replaces the default text when it is non-empty.
                        int closedReservations = service.cleanupTrades();
                        String cleanupDetail =
                                service.store.database.getAppState("session_close_cleanup_detail");
                        String cleanupTitle = service.store.isSessionOpen() ? "장 종료 정리" : "개장 대기";
                        service.store.setAutoTradeStatus(cleanupTitle, cleanupDetail.isEmpty()
                                ? "미체결 주문·예약 실행 확인 중 · 개장 후 새 시세로 준비"
                                : cleanupDetail);
                        service.updateOngoingNotification(cleanupTitle + " · "
                                + (cleanupDetail.isEmpty() ? "미체결 확인 중" : cleanupDetail)
                                + (closedReservations > 0
                                ? " · 예약 " + closedReservations + "건 종결" : ""));
                    }
                    // Recorded before waiting so the next pass can measure how late it started; a
                    // false result from `awaitNextCycle` ends the loop.
                    nextCheckAt = SystemClock.elapsedRealtime() + waitMillis;
                    if (!service.awaitNextCycle(cycleToken, waitMillis)) break;
                }
            } catch (Throwable loopError) {
                try {
                    if (preparation != null) {
                        preparation.cancel(true);
                    }
                    preparationExecutor.shutdownNow();
                } catch (Throwable cleanupError) {
                    loopError.addSuppressed(cleanupError);
                }
                throw loopError;
            }
            // The normal exit does the same cleanup; `cancel(true)` interrupts a preparation that
            // is still running.
            if (preparation != null) {
                preparation.cancel(true);
            }
            preparationExecutor.shutdownNow();
        } finally {
            // Locks the shared `WorkState` and clears `active` only if the token is still this
            // loop's, so a newer loop started with a fresh token stays marked active.
            WorkState owner = service.state;
            synchronized (owner) {
                if (owner.token == cycleToken) {
                    owner.active = false;
                }
            }
            // Runs on every exit, including a rethrown error.
            service.postCleanup();
        }
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                runCycleLoop();
                return;
            case 1: {
                AutoTradeService service = (AutoTradeService) target;
                WorkState owner = service.state;
                // A heartbeat whose token has been superseded does nothing and logs no timing.
                if (owner.isCurrentToken(token)) {
                    long startedAt = SystemClock.elapsedRealtime();
                    long startedUptime = SystemClock.uptimeMillis();
                    try {
                        if (service.store.isAutoTradeEnabled()) {
                            service.store.refreshHeartbeat();
                            service.store.checkWatchdog();
                            // The quote task inherits this token, so it becomes a no-op once the
                            // token is superseded; a false result from `submit` is logged instead
                            // of queuing a second task.
                            if (!service.quoteMaintenance.submit(new AutoTradeCycleTask(service, token, 2))) {
                                service.store.logEvent("service_quotes_busy", "maintenance still pending");
                            }
                            // As after each service command, the schedule repair is queued unless
                            // the user has explicitly exited; it throttles itself to 30 minutes.
                            if (!ScheduleChecks.isExplicitlyExited(service)) {
                                service.scheduleRepair.submit(new ServiceMaintenanceTask(service, 0));
                            }
                        }
                    } catch (Throwable e) {
                        service.store.logEvent("service_heartbeat_failed", e.getClass().getSimpleName());
                    } finally {
                        service.logTiming("service_heartbeat_finished", startedAt, startedUptime);
                    }
                }
                return;
            }
            case 2: {
                AutoTradeService service = (AutoTradeService) target;
                if (service.state.isCurrentToken(token)) {
                    long startedAt = SystemClock.elapsedRealtime();
                    long startedUptime = SystemClock.uptimeMillis();
                    service.store.logEvent("service_quotes_started", "");
                    try {
                        if (service.store.isAutoTradeEnabled()) {
                            // Runs only while auto-trade is still enabled when the task executes,
                            // not merely when it was queued.
                            service.store.refreshQuotes();
                        }
                    } catch (Exception e) {
                        // Restores the interrupt flag that catching cleared; only `Exception` is
                        // caught, so an Error propagates after the timing entry is logged.
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        service.store.logEvent("service_quotes_failed", e.getClass().getSimpleName());
                    } finally {
                        service.logTiming("service_quotes_finished", startedAt, startedUptime);
                    }
                }
                return;
            }
            default: {
                DebouncedAction debounced = (DebouncedAction) target;
                ActionTimer timer = debounced.timer;
                // A cancelled action, or one that has already fired, is skipped.
                if (!debounced.cancelled && debounced.pending) {
                    long generation = timer.generation;
                    // Fires only if the timer's generation still equals the token this task was
                    // created with; a task holding any other token does nothing.
                    if (token == generation) {
                        // `pending` is cleared and the timer reset before the callback runs, so an
                        // exception thrown by the callback still leaves the action no longer
                        // pending.
                        debounced.pending = false;
                        timer.reset();
                        debounced.callback.run();
                    }
                }
                return;
            }
        }
    }
}
