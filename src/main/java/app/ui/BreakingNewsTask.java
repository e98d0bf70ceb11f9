/*
 * Runnable with two jobs chosen by mode. Mode 0 pushes a batch of realtime updates into the
 * trading service. Mode 1 shows the first fetched breaking-news item on the home tab;
 * MainActivityTask posts it after a news fetch succeeds.
 */
package app.ui;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.BreakingNewsItem;

import java.util.ArrayList;

public final class BreakingNewsTask implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public final ArrayList items;

    public BreakingNewsTask(MainActivity activity, ArrayList items, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 : {
                MainActivity owner = activity;
                ArrayList updates = items;
                try {
                    // An exception from applying the updates is stored as the realtime_error state
                    // instead of propagating out of run.
                    owner.tradingService.applyRealtimeUpdates(updates);
                } catch (Exception error) {
                    owner.tradingService.putState("realtime_error", MainActivity.errorMessage(error));
                }
                return;
            }
            default : {
                MainActivity mainActivity = activity;
                ArrayList items = this.items;

                // Skips when the activity is destroyed, tab 0 is not showing, the list is empty or
                // the title view is absent. Otherwise display restarts from index 0.
                if (mainActivity.destroyed || mainActivity.currentTab != 0 || items.isEmpty() || mainActivity.breakingTitleView == null)
                    return;

                mainActivity.newsIndex = 0;
                mainActivity.showBreakingNews((BreakingNewsItem) items.get(0));
            }
        }
    }
}
