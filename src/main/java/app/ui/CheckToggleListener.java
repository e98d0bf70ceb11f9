package app.ui;

import android.widget.CompoundButton;

import com.jalrorio.mobile.MainActivity;

/**
 * Runs the action on every check change in either direction. The new checked state is not passed
 * on.
 */
public final class CheckToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final Runnable onToggle;

    public CheckToggleListener(Runnable r) {
        this.onToggle = r;
    }

    public final void onCheckedChanged(CompoundButton cb, boolean checked) {
        int ignored = MainActivity.staticInit;
        this.onToggle.run();
    }
}
