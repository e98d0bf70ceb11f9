/*
 * Handles a tap on a dialog list item, where the types of target and payload depend on the kind
 * code. Kind 0 passes the stock code at the tapped position to a picker. Any other kind shows a
 * status and queues an update download on the manager's executor.
 */
package app.ui;

import android.content.DialogInterface;

import animation.UpdateManager;
import app.lifecycle.ActionRunnable;
import app.update.UpdateInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    private final int kind;

    private final Object target;

    private final Object payload;

    public ChoiceClickListener(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                StockCodePicker picker = (StockCodePicker) this.target;
                List<String> codes = (List<String>) this.payload;
                // which is the index of the tapped item, so the payload list must be in the same
                // order as the dialog's items; an index outside the list throws.
                picker.accept(codes.get(which));
                break;
            default:
                UpdateManager manager = (UpdateManager) this.target;
                UpdateInfo info = (UpdateInfo) this.payload;
                // Start the download only once
                if (!manager.downloadStarted) {
                    // The flag is set before the task is queued, so a second tap while the
                    // download is being prepared skips this block entirely.
                    manager.downloadStarted = true;
                    manager.showStatus("신버전 다운로드 준비 중", true);
                    ((ExecutorService) manager.executor).execute(new ActionRunnable(16, manager, info));
                }
                break;
        }
    }
}
