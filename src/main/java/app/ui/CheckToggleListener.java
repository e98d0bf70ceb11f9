/*
 * Runs one callback on every checked-state change, in both directions; the new checked value is
 * not passed on.
 */
package app.ui;

import android.widget.CompoundButton;

public final class CheckToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final Runnable onToggle;

    public CheckToggleListener(Runnable r) {
        this.onToggle = r;
    }

    public final void onCheckedChanged(CompoundButton cb, boolean checked) {
        this.onToggle.run();
    }
}
