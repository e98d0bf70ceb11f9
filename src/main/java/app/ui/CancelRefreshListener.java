/*
 * Closes a dialog on cancel and refreshes the activity only when refreshOnCancel was set; with it
 * false, cancelling has no other effect.
 */
package app.ui;

import android.content.DialogInterface;

import com.jalrorio.mobile.MainActivity;

public final class CancelRefreshListener implements android.content.DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final boolean refreshOnCancel;

    public CancelRefreshListener(MainActivity mainActivity, boolean refreshOnCancel) {
        this.activity = mainActivity;
        this.refreshOnCancel = refreshOnCancel;
    }

    public final void onCancel(DialogInterface dialog) {
        if (this.refreshOnCancel) {
            this.activity.refresh();
        }
    }
}
