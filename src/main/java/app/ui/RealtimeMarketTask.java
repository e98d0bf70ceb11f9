/*
 * Refreshes realtime market data in two steps. Mode 0 runs off the main thread, fetches, records
 * any error in repository state, and posts a mode 1 copy to the main handler. Mode 1 clears the
 * activity's pending flag and redraws the ticker and markets if the first tab is still shown.
 */
package app.ui;

import android.os.Handler;

import com.jalrorio.mobile.MainActivity;

public final class RealtimeMarketTask implements Runnable {
    // 0: fetch in the background, 1: finish on the main thread
    public final int mode;
    public final PeriodicTask owner;

    public RealtimeMarketTask(PeriodicTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void run() {
        switch (this.mode) {
            case 0: {
                PeriodicTask task = this.owner;
                MainActivity activity = task.activity;
                Handler handler = activity.mainHandler;

                try {
                    activity.repository.refreshRealtimeMarket(false);
                } catch (Exception exception) {
                    activity.repository.putState("realtime_market_error", MainActivity.describeError(exception));
                } finally {
                    // Posted from finally, so the flag is cleared even when the fetch throws.
                    handler.post(new RealtimeMarketTask(task, 1));
                }

                return;
            }
            default: {
                PeriodicTask task = this.owner;
                // Cleared before the liveness check, so a destroyed or hidden activity does not
                // keep it set.
                task.activity.syncScheduled = false;
                if (!task.activity.destroyed && !task.activity.adRequested && task.activity.currentTab == 0) {
                    task.activity.updateTicker();
                    task.activity.refreshMarkets();
                }

            }
        }
    }
}
