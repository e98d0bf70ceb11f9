/*
 * Serves several deferred UI jobs chosen by mode. Mode 0 syncs a grid/list button pair to stored
 * state, and mode 1 applies two labels to a button. Mode 2 redraws a candidate view if it is still
 * on screen, and any other mode finishes a one-shot draw listener. Each case casts the four Object
 * fields to the types its creator stored, so callers must match them to the mode.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dispatch.ActionRunnable;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.CandidateInsight;

public final class MultiModeRunnable implements Runnable {
    public final int mode;
    public final Object activity;
    public final Object button;
    public final Object label;
    public final Object secondLabel;

    /**
     * Always makes a mode 1 runnable, for the button-label case.
     */
    public MultiModeRunnable(MainActivity activity, Button button, CharSequence label, CharSequence secondLabel) {
        this.mode = 1;
        this.activity = activity;
        this.button = button;
        this.label = label;
        this.secondLabel = secondLabel;
    }

    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity)this.activity;
                String section = (String)this.label;
                View gridButton = (Button)this.button;
                View listButton = (Button)this.secondLabel;
                // Only the stored value "list" selects the list button; any other value selects
                // grid.
                boolean isList = "list".equals(activity.repository.database.getAppState(section));
                gridButton.setSelected(!isList);
                listButton.setSelected(isList);
                return;
            }
            case 1:
                MainActivity.applyButtonLabels((MainActivity)this.activity, (Button)this.button, (CharSequence)this.label, (CharSequence)this.secondLabel);
                return;
            case 2: {
                MainActivity activity = (MainActivity)this.activity;
                String key = (String)this.label;
                CandidateInsight candidate = (CandidateInsight)this.button;
                String mode = (String)this.secondLabel;
                // Makes the run a no-op if the activity is destroyed, another tab is shown, or the
                // query changed since the job was queued.
                if (!activity.destroyed && activity.currentTab == 1 && key.equals(activity.currentQuery)) {
                    LinearLayout view = (LinearLayout)activity.viewTags.get(key);
                    if (view != null) {
                        activity.renderCandidate(view, candidate, mode);
                    }
                }
                return;
            }
            default: {
                OneShotDrawListener listener = (OneShotDrawListener)this.activity;
                ViewTreeObserver observer = (ViewTreeObserver)this.label;
                View container = (LinearLayout)this.button;
                ActionRunnable action = (ActionRunnable)this.secondLabel;
                // Detaches the listener first so it stops firing, and only while the observer is
                // alive, since a dead observer may not be used.
                if (observer.isAlive()) {
                    observer.removeOnDrawListener(listener);
                }
                if (!listener.activity.destroyed && container.isAttachedToWindow()) {
                    action.run();
                }
                return;
            }
        }
    }

    /**
     * Argument order differs from field order: the second argument is stored as label and the
     * third as button.
     */
    public MultiModeRunnable(Object activity, Object label, Object button, Object secondLabel, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
        this.button = button;
        this.secondLabel = secondLabel;
    }
}
