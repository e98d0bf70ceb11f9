/*
 * Forwards a dialog cancellation, such as a back press, to the activity's cancelPending.
 */
package app.ui;

import android.content.DialogInterface;

import com.jalrorio.mobile.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public DialogCancelListener(MainActivity main) {
        this.activity = main;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.cancelPending();
    }
}
