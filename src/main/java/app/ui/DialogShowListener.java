/*
 * Styles a dialog once it is shown, chosen by kind. Kind 0 paints the window with the surface
 * color, makes it full-screen and applies insets for the current dark mode. Any other kind colors
 * an AlertDialog's positive and negative buttons.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;

import app.util3.AppHelpers;
import com.jalrorio.mobile.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final int kind;
    public final MainActivity activity;
    public final Dialog dialog;

    public DialogShowListener(MainActivity activity, Dialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int kind = this.kind;
        Dialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
        // The window can be null, and in that case nothing is styled.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.surfaceColor));
            // -1 for both dimensions is match-parent, so the dialog fills the screen.
            dialog.getWindow().setLayout(-1, -1);
            AppHelpers.applyWindowInsets(dialog.getWindow(), activity.darkMode);
        }
        return;
    }
            default: {
        AlertDialog alertDialog = (AlertDialog) dialog;
        // -1 and -2 are the positive and negative button ids. AlertDialog creates its buttons only
        // once shown, which is why this runs in onShow.
        alertDialog.getButton(-1).setTextColor(activity.accentColor);
        alertDialog.getButton(-2).setTextColor(activity.mutedColor);
        return;
    }
        }
    }
}
