/*
 * Handles clicks on a stepper that moves a shared count through an animated container. The count
 * lives in countHolder[0], an array shared with its creator. The four-argument constructor makes
 * the decrease variant and the five-argument one the increase variant. Each click checks the
 * bound, then has the activity animate the container with a CountAdjustRunnable carrying the count
 * and callback.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.jalrorio.mobile.MainActivity;

public final class CountStepperClickListener implements android.view.View.OnClickListener {
    // 0: decrease the count, 1: increase it
    public final int mode;
    public final MainActivity activity;
    public final int[] countHolder;
    public final LinearLayout container;
    public final Runnable onStepChanged;

    public CountStepperClickListener(MainActivity activity, int[] countHolder, LinearLayout container, Runnable onStepChanged) {
        this.mode = 0;
        this.activity = activity;
        this.countHolder = countHolder;
        this.container = container;
        this.onStepChanged = onStepChanged;
    }

    public CountStepperClickListener(MainActivity activity, int[] countHolder, String[] labels, LinearLayout container, Runnable onStepChanged) {
        this.mode = 1;
        this.activity = activity;
        this.countHolder = countHolder;
        this.container = container;
        this.onStepChanged = onStepChanged;
    }

    public final void onClick(View view) {
        int mode = this.mode;
        Runnable callback = this.onStepChanged;
        LinearLayout container = this.container;
        int[] count = this.countHolder;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Decrease stops at zero: with count 0 the click does nothing and no animation
                // starts.
                if (count[0] > 0) {
                    activity.animateContainer(container, false, new CountAdjustRunnable(count, callback, 1));
                }

                return;
            }
            default: {
                // Increase stops at 6: counts 0 to 5 step up, and a count of 6 ignores the click.
                if (count[0] < 6) {
                    activity.animateContainer(container, true, new CountAdjustRunnable(count, callback, 0));
                }

                return;
            }
        }
    }
}
