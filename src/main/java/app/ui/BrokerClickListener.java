/*
 * Handles clicks in a broker dialog, with the behaviour chosen by the kind code given at
 * construction. Kind 0 treats the clicked view as a button and hands it to the activity's button
 * action runner, along with a status label and two follow-up handlers. Any other kind closes the
 * dialog and opens the guide for the saved broker.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Button;

import com.jalrorio.mobile.MainActivity;

public final class BrokerClickListener implements android.view.View.OnClickListener {
    private final int kind;

    private final MainActivity activity;

    private final AlertDialog dialog;

    public BrokerClickListener(MainActivity activity, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (kind) {
            case 0:
                Button button = (Button) view;
                activity.runButtonAction(button, "접수 확인 중", new PerformanceClickListener(activity, 2), new ScanResultConsumer(activity, this.dialog, 0), false);
                break;
            default:
                dialog.dismiss();
                // The configuration is loaded at click time, so the guide matches whichever broker
                // is saved at that moment.
                activity.showBrokerGuide(activity.repository.configStore.loadConfig().broker);
                break;
        }
    }
}
