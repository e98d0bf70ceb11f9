// Stands in for the GMS error-dialog cancel listener base.
package dialog;

import android.content.DialogInterface;

public class CancelableDialog implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
