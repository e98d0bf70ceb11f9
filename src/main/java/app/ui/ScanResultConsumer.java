/*
 * Consumes the result of a dialog-driven action, chosen by kind. Kind 0 takes a message: it
 * dismisses the dialog if there is one, refreshes the current tab and shows the order restriction
 * dialog. Any other kind takes a ScanResult just added to the watchlist: it shows a toast,
 * dismisses the dialog, marks data as loaded and redraws the scan results.
 */
package app.ui;

import android.app.AlertDialog;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ScanResult;

public final class ScanResultConsumer implements ValueCallback {

    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public ScanResultConsumer(MainActivity activity, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
        String message = (String) value;
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        MainActivity activity = this.activity;
        // With currentTab 3 the order-plan panel is rebuilt, otherwise insights are re-rendered. The
        // restriction dialog is shown after either.
        if (activity.currentTab == 3) {
            activity.buildOrderPlanPanel();
        } else {
            activity.scheduleInsightsRender();
        }
        activity.showOrderRestrictionDialog(message);
        return;
    }
            default: {
        ScanResult result = (ScanResult) value;
        this.activity.showToast(result.name + " 관심종목에 등록했습니다.");
        // Unlike kind 0, this branch does not check the dialog for null, so it needs a dialog.
        this.dialog.dismiss();
        this.activity.dataLoaded = true;
        this.activity.showScanResults();
        return;
    }
        }
    }
}
