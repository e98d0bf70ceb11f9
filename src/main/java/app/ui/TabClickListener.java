/*
 * Forwards a click to MainActivity.selectTab with the index captured at construction, ignoring the
 * clicked view.
 */
package app.ui;

import android.view.View;

import com.jalrorio.mobile.MainActivity;

/**
 * Selects the tab at the fixed index, and both modes do the same.
 */
public final class TabClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int index;

    /**
     * The parameters come in the order activity, index, mode. Both index and mode are int, so
     * swapping them still compiles and selects the wrong tab.
     */
    public TabClickListener(MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    public final void onClick(View view) {
        int mode = this.mode;
        int index = this.index;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.selectTab(index);
                break;
            default:
                activity.selectTab(index);
        }

    }
}
