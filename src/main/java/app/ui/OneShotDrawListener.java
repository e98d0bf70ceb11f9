package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.dispatch.ActionRunnable;
import com.jalrorio.mobile.MainActivity;

/**
 * One-shot {@link ViewTreeObserver.OnDrawListener}: on the first draw it posts a task
 * to the container that receives the container's {@link ViewTreeObserver} and the action.
 */
public final class OneShotDrawListener implements ViewTreeObserver.OnDrawListener {
    public final MainActivity activity;
    public final LinearLayout container;
    public final ActionRunnable action;
    /**
     * drawn is never reset, so each instance acts only once. The listener stays registered and
     * returns early on later draws.
     */
    public boolean drawn;

    public OneShotDrawListener(MainActivity mainActivity,
                               LinearLayout linearLayout,
                               ActionRunnable action) {
        this.activity = mainActivity;
        this.container = linearLayout;
        this.action = action;
    }

    @Override
    public final void onDraw() {
        if (drawn)
            return;
        drawn = true;
        // Later draws are ignored; the work is posted rather than run inside the draw callback.
        final ViewTreeObserver observer = container.getViewTreeObserver();
        // A draw listener must not be removed or alter the view tree inside onDraw. Posting moves
        // that work to after the draw pass.
        container.post(new MultiModeRunnable(this, observer, container, action, 3));
    }
}
