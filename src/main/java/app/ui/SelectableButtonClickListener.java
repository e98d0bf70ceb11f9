/*
 * Handles clicks on a grid/list layout toggle. Mode 0 stores "list" and mode 1 stores "grid" under
 * the section key in repository state. It then runs the selection callback and the change
 * callback, in that order.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import com.jalrorio.mobile.MainActivity;

public final class SelectableButtonClickListener implements View.OnClickListener {
    // 0: switch the section to list layout, 1: switch it to grid layout
    public final int mode;
    public final MainActivity activity;
    public final Button button;
    public final String key;
    public final MultiModeRunnable onSelected;
    public final Runnable onChanged;

    public SelectableButtonClickListener(MainActivity activity, Button button, String key, MultiModeRunnable onSelected, Runnable onChanged, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
        this.key = key;
        this.onSelected = onSelected;
        this.onChanged = onChanged;
    }

    public final void onClick(View view) {
        int mode = this.mode;
        Runnable changed = this.onChanged;
        MultiModeRunnable selected = this.onSelected;
        String key = this.key;
        View button = this.button;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Tapping the already selected button does nothing, so repeat taps neither rewrite
                // state nor re-run callbacks.
                if (!button.isSelected()) {
                    // Writes the state before the callbacks, so they run against the new layout
                    // value.
                    activity.repository.putState(key, "list");
                    selected.run();
                    changed.run();
                }

                return;
            default:
                if (!button.isSelected()) {
                    activity.repository.putState(key, "grid");
                    selected.run();
                    changed.run();
                }
        }
    }
}
