/*
 * A CancelableDialog whose onCancel ignores the cancel event.
 */
package ads.util;

import android.content.DialogInterface;

import dialog.CancelableDialog;

public class DialogCancelHandler extends CancelableDialog {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
    }
}
