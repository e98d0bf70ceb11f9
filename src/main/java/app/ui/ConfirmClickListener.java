/*
 * Handles the confirm button of a risk dialog with three check boxes. Only when all three are
 * checked does it save the acknowledgement state, dismiss the dialog and run the follow-up action,
 * in that order, so the action runs with the state already saved. If any box is unchecked, the tap
 * does nothing and the dialog stays open.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.jalrorio.mobile.MainActivity;

public final class ConfirmClickListener implements View.OnClickListener {
public final MainActivity activity; public final CheckBox checkOne; public final CheckBox checkTwo; public final CheckBox checkThree; public final AlertDialog dialog; public final Runnable onAccept;
/**
 * The argument order differs from the field order: the dialog comes first and the activity fifth.
 */
public ConfirmClickListener(AlertDialog dialog, CheckBox cbRisk1, CheckBox cbRisk2, CheckBox cbRisk3, MainActivity activity, Runnable runnable) { this.activity = activity; this.checkOne = cbRisk1; this.checkTwo = cbRisk2; this.checkThree = cbRisk3; this.dialog = dialog; this.onAccept = runnable; }
@Override public final void onClick(View view) { Runnable runnable = this.onAccept; AlertDialog alertDialog = this.dialog; CheckBox checkBox = this.checkOne; CheckBox checkBox2 = this.checkTwo; CheckBox checkBox3 = this.checkThree; MainActivity activity = this.activity;
        if (checkBox.isChecked() && checkBox2.isChecked() && checkBox3.isChecked()) {
            activity.repository.putState("live_investment_risk_ack_v1", "accepted");
            alertDialog.dismiss();
            runnable.run();
        }
}
}
