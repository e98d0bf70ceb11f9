/*
 * Runs the automatic preparation step as a Callable: it holds a partial wake lock, decides whether
 * the opening plan must be rebuilt, and passes that choice with the shared guard to the store's
 * runAutoPreparation. After a rebuild it records when the rebuild completed. Start and finish are
 * both logged in the store, and the finish entry carries the elapsed time.
 */
package app.alarm;

import android.os.PowerManager;
import android.os.SystemClock;

import app.order.recovery.TradingService;

import com.jalrorio.mobile.model.OpeningPlanPolicy;
import com.jalrorio.mobile.service.AutoTradeService;

import java.util.concurrent.Callable;

public final class AutoPreparationTask implements Callable {

    public final AutoTradeService service;
    /**
     * Generation number written into the start log entry; the stop check itself goes through
     * guard.
     */
    public final long generation;
    public final ScheduleGuard guard;

    public AutoPreparationTask(AutoTradeService service, long generation, ScheduleGuard guard) {
        this.service = service;
        this.generation = generation;
        this.guard = guard;
    }

    @Override
    public final Object call() throws Exception {
        ScheduleGuard requestGuard = this.guard;
        int none = AutoTradeService.NONE;
        AutoTradeService service = this.service;
        PowerManager powerManager = (PowerManager) service.getSystemService("power");
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AVS:AutoPreparation");
        // The lock times out after 720000 ms (12 minutes), so it is dropped even if release is
        // never reached; the finally block normally releases it earlier.
        wakeLock.acquire(720000L);
        long startedAt = SystemClock.elapsedRealtime();
        service.store.logEvent("auto_preparation_started", "generation=" + generation);
        boolean forceOpeningRebuild = true;
        try {
            AutoTradeService.throwIfStopped(requestGuard);
            TradingService store = service.store;
            store.beginAutoPreparation();
            // A pending rebuild flag forces a rebuild; otherwise the plan is rebuilt when the
            // account's last verification time needs a refresh or the store asks for one, and is
            // kept only when neither holds.
            boolean shouldRebuild = store.isPlanRebuildPending();
            if (!shouldRebuild) {
                // The key is per account, and a missing value reads as 0.
                long verifiedAt = store.getLong("opening_plan_verified_".concat(store.accountKey()), 0L);
                if (!OpeningPlanPolicy.requiresRefresh(verifiedAt, System.currentTimeMillis())
                    && !store.needsOpeningPlanRebuild()) {
                    forceOpeningRebuild = false;
                }
                shouldRebuild = forceOpeningRebuild;
            }
            // The completion timestamp is written only after this call returns, so a failed or
            // stopped preparation leaves it unchanged.
            store.runAutoPreparation("auto_preparation", shouldRebuild, requestGuard, false);
            if (shouldRebuild) {
                store.database.putState("auto_trade_plan_rebuild_completed_at", String.valueOf(System.currentTimeMillis()));
            }
        } finally {
            service.store.logEvent("auto_preparation_finished", "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
            // A lock that has already timed out is no longer held, and releasing it again would
            // throw.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        return null;
    }
}
