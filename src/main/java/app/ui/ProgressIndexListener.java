/*
 * Receives a selected tab index, stores it as the activity's selectedTab and rebuilds the
 * performance view for that tab.
 */
package app.ui;

import com.jalrorio.mobile.MainActivity;

public final class ProgressIndexListener implements java.util.function.IntConsumer {
    private final MainActivity activity;

    public ProgressIndexListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(int value) {
        MainActivity activity = this.activity;
        activity.selectedTab = value;
        activity.buildPerformanceView();
    }
}
