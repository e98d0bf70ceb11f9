package app.lifecycle;

import android.view.View;

import app.ui.MainActivityTask;
import app.ui.PeriodicTask;
import com.jalrorio.mobile.MainActivity;

/**
 * Kind 0 shows the schedule's unsaved-change note (target: the View) after a time was edited.
 * Kind 3 reloads the settings on a worker (MainActivityTask 1, which applies them and the night
 * quotes), kind 4 reconciles open orders; both then post kind 5 / 6 to clear their busy flag.
 */
public final class ActivityTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityTaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((View) target).setVisibility(View.VISIBLE);
                return;
            case 3: {
                MainActivity activity = ((PeriodicTask) target).activity;
                try {
                    new MainActivityTask(activity, 1).run();
                } finally {
                    activity.mainHandler.post(new ActivityTaskRunnable(5, target));
                }
                return;
            }
            case 4: {
                MainActivity activity = ((PeriodicTask) target).activity;
                try {
                    activity.repository.syncOpenOrders();
                } catch (Exception e) {
                    activity.repository.logError(e);
                } finally {
                    activity.mainHandler.post(new ActivityTaskRunnable(6, target));
                }
                return;
            }
            case 5:
                ((PeriodicTask) target).activity.isLoadingNight = false;
                return;
            default:
                ((PeriodicTask) target).activity.autoTradeBusy = false;
        }
    }
}
