/*
 * Dialog button that reopens MainActivity's candidate queue one step away from count: mode 0 shows
 * count - 1 and any other mode count + 1. With count 3, mode 0 opens 2 and mode 1 opens 4. No
 * bound is applied here, so the result can be negative or past the end.
 */
package app.ui;

import android.content.DialogInterface;

import com.jalrorio.mobile.MainActivity;

public final class QuantityStepperListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final int count;
    public final MainActivity activity;

    public QuantityStepperListener(MainActivity activity, int count, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.count = count;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        int count = this.count;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                int current = count - 1;
                activity.showCandidateQueue(current);
                return;
            default:
                current = count + 1;
                activity.showCandidateQueue(current);
        }
    }
}
