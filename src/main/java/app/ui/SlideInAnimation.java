/*
 * next runs before any motion starts, so its changes are in place when the view moves. Alpha
 * animates from its current value up to 1, so the starting alpha is whatever the caller left on
 * the view.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

// Runs the pending step, then slides the view in from the left.
public final class SlideInAnimation implements Runnable {

    public final Runnable next;

    public final LinearLayout view;

    public final float offset;

    public SlideInAnimation(Runnable next, LinearLayout view, float offset) {
        this.next = next;
        this.view = view;
        this.offset = offset;
    }

    @Override
    public final void run() {
        View view;

        next.run();
        view = this.view;
        // A negative offset puts the view offset pixels to the left, and the 180 ms animation
        // brings translationX back to 0.
        view.setTranslationX(-offset);
        view.animate().alpha(1.0F).translationX(0F)
            .setDuration(180L).start();
    }
}
