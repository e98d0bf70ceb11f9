/*
 * Runs one scheduled or intraday operation on a worker thread and reports progress through store
 * state keys that start with the job kind, and through the ongoing notification. It checks the
 * guard, requires a connected account, takes a partial wake lock, and then calls
 * runScheduledOperation in a retry loop until it returns a result. An exception ends the run with
 * either a stopped or a failed status, depending on the guard. Both the normal exit and the
 * throwing exit log the elapsed time, release the lock, call finishWork on the shared work state
 * and post a cleanup.
 */
package app.alarm;

import android.os.PowerManager;
import android.os.SystemClock;

import app.order.recovery.TradingService;

import com.jalrorio.mobile.model.OperationResult;
import com.jalrorio.mobile.model.ScheduleSettings;
import com.jalrorio.mobile.service.AutoTradeService;

public final class ScheduleWorkerTask implements Runnable {

    public final AutoTradeService service;
    public final boolean intraday;
    public final ScheduleGuard guard;
    /**
     * An elapsedRealtime value taken when the task was queued; both the queue-delay log and the
     * finish log measure from it, so elapsedMs includes the time spent waiting in the queue.
     */
    public final long queuedAt;
    /**
     * Index into INTRADAY_REEVALUATION_TIMES; a value outside the array gives an empty slot time.
     */
    public final int slotIndex;

    public ScheduleWorkerTask(
        AutoTradeService service,
        boolean intraday,
        ScheduleGuard guard,
        long queuedAt,
        int slotIndex
    ) {
        this.service = service;
        this.intraday = intraday;
        this.guard = guard;
        this.queuedAt = queuedAt;
        this.slotIndex = slotIndex;
    }

    @Override
    public final void run() {
        ScheduleGuard guard2 = this.guard;
        long queuedAt2 = this.queuedAt;
        AutoTradeService service2 = this.service;
        WorkState state = service2.state;
        boolean intraday2 = this.intraday;
        // The prefix selects which set of state keys this run writes: _status, _detail, _last_at,
        // _retry_count and, for intraday runs, _slot.
        String prefix = intraday2 ? "schedule_intraday" : "schedule_operation";
        // Stays null when the task fails before the lock is taken, such as on a disconnected
        // account, which is why cleanup checks for null.
        PowerManager.WakeLock wakeLock = null;
        try {
            try {
                AutoTradeService.throwIfStopped(guard2);
                TradingService store = service2.store;
                store.logEvent("schedule_worker", prefix + " queueMs=" + (SystemClock.elapsedRealtime() - queuedAt2));
                if (!store.isAccountConnected()) {
                    throw new IllegalStateException("계좌 연결이 필요합니다.");
                }
                PowerManager powerManager = (PowerManager) service2.getSystemService("power");
                String wakeLockTag = intraday2 ? "AVS:IntradayReview" : "AVS:ScheduledOperation";
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                wakeLock.acquire(720000L);
                String slotTime = slotIndex >= 0 && slotIndex < ScheduleSettings.INTRADAY_REEVALUATION_TIMES.length
                    ? ScheduleSettings.INTRADAY_REEVALUATION_TIMES[slotIndex]
                    : "";
                service2.store.putState(prefix.concat("_status"), "실행중");
                service2.store.putState(prefix.concat("_last_at"), String.valueOf(System.currentTimeMillis()));
                TradingService store2 = service2.store;
                if (intraday2) {
                    store2.putState(prefix.concat("_slot"), slotTime);
                    service2.store.putState(prefix.concat("_detail"), slotTime + " · 추천종목분석 중");
                    service2.updateOngoingNotification("장중 재판단 " + slotTime + " · 추천종목분석·주문계획 생성");
                } else {
                    store2.putState(prefix.concat("_detail"), "계좌·시장 확인 및 주문계획 생성 중");
                    service2.updateOngoingNotification("예약 운용 · 주문계획 생성 중");
                }
                int retryCount = 0;
                OperationResult operationResult = null;
                while (operationResult == null) {
                    try {
                        AutoTradeService.throwIfStopped(guard2);
                        operationResult = service2.store.runScheduledOperation(prefix, intraday2, guard2);
                    } catch (Exception exception) {
                        AutoTradeService.throwIfStopped(guard2);
                        // Interruption is never retried; other errors are retried only while
                        // ScheduleChecks.isRetryableError accepts the current count, and otherwise
                        // they reach the outer handler.
                        if (exception instanceof InterruptedException || !ScheduleChecks.isRetryableError(retryCount, exception)) {
                            throw exception;
                        }
                        // The first retry waits RETRY_DELAYS_MS[0] and every later one waits
                        // RETRY_DELAYS_MS[1]; for example, retryCount 3 still uses index 1. The
                        // detail text shows the count against a fixed 2.
                        long delay = ScheduleChecks.RETRY_DELAYS_MS[Math.min(retryCount, 1)];
                        retryCount++;
                        service2.store.putState(prefix + "_status", "재시도 대기");
                        service2.store.putState(prefix + "_detail", "일시적 조회 오류 · " + (delay / 1000L) + "초 후 재시도 " + retryCount + "/" + 2);
                        service2.store.putState(prefix + "_retry_count", String.valueOf(retryCount));
                        service2.updateOngoingNotification((intraday2 ? "장중 재판단" : "예약 운용") + " · 일시적 조회 오류 복구 대기");
                        // An interrupt during this sleep throws InterruptedException out of this
                        // handler, and the outer handler records it as a stop.
                        Thread.sleep(delay);
                    }
                }
                AutoTradeService.throwIfStopped(guard2);
                // Success resets the retry counter and clears the shared schedule_error entry left
                // by an earlier failure.
                service2.store.putState(prefix + "_retry_count", "0");
                service2.store.putState("schedule_error", "");
                service2.updateOngoingNotification(
                    (intraday2 ? "장중 재판단" : "예약 운용")
                    + " 계획 생성 · 주문계획 " + operationResult.orders.size() + "건 · 체결은 별도 확인"
                );
            } catch (Exception exception) {
                String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                // If the guard no longer passes, or the thread was interrupted, the run was
                // stopped or its settings changed. It is then marked stopped without writing
                // schedule_error. Anything else is recorded as a failure in state and in the
                // notification.
                if (!guard2.getAsBoolean() || exception instanceof InterruptedException) {
                    service2.store.putState(prefix + "_status", "중지");
                    service2.store.putState(prefix + "_detail", "운용 중지 또는 설정 변경 · 후속 계획 생성 보류");
                } else {
                    service2.store.putState(prefix + "_status", "실패");
                    service2.store.putState(prefix + "_detail", message);
                    service2.store.putState("schedule_error", prefix + " · " + message);
                    service2.updateOngoingNotification((intraday2 ? "장중 재판단" : "예약 운용") + " 실패 · " + message);
                }
            }
        } catch (Throwable throwable) {
            service2.store.logEvent("schedule_worker_finished", prefix + " elapsedMs=" + (SystemClock.elapsedRealtime() - queuedAt2));
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            // The work state is finished before postCleanup is called, on this throwing path as on
            // the normal path below.
            state.finishWork();
            service2.postCleanup();
            throw throwable;
        }
        service2.store.logEvent("schedule_worker_finished", prefix + " elapsedMs=" + (SystemClock.elapsedRealtime() - queuedAt2));
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        state.finishWork();
        service2.postCleanup();
    }
}
