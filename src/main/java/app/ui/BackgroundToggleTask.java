/*
 * Applies one boolean to the trading repository, then posts a MainActivityTask back through the
 * activity's main handler. Mode 0 records an operating transition stamped with the current time
 * and posts task 6. Any other mode calls applyState and posts task 0. Both posts sit in finally
 * blocks, so the follow-up task is queued even when the repository call throws.
 */
package app.ui;

import android.os.Handler;

import com.jalrorio.mobile.MainActivity;
import app.order.recovery.TradingService;

public final class BackgroundToggleTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean flag;

    public BackgroundToggleTask(MainActivity activity, boolean flag, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MainActivity activity = this.activity;
        boolean flag = this.flag;
        switch (mode) {
            case 0:
                Handler handler = activity.mainHandler;
                try {
                    TradingService repository = activity.repository;
                    // Holding repository.lock serialises this write with any other code that
                    // synchronises on the same lock.
                    synchronized (repository.lock) {
                        repository.recordOperatingTransition(System.currentTimeMillis(), flag);
                    }
                } finally {
                    handler.post(new MainActivityTask(activity, 6));
                }
                return;
            default:
                Handler handler2 = activity.mainHandler;
                try {
                    activity.repository.applyState(flag);
                } finally {
                    handler2.post(new MainActivityTask(activity, 0));
                }

                return;
        }
    }
}
