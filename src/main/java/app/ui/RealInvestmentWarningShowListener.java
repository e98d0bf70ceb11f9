/*
 * Sets up a warning dialog when it is shown. The positive button starts disabled, and all three
 * check boxes share one ViewActionClickListener that re-evaluates it on each click. The positive
 * button gets a ConfirmClickListener, and the neutral button gets a BrokerClickListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.jalrorio.mobile.MainActivity;

public final class RealInvestmentWarningShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final CheckBox checkBoxA;
    public final CheckBox checkBoxB;
    public final CheckBox checkBoxC;
    public final Runnable onConfirm;

    public RealInvestmentWarningShowListener(AlertDialog dialog, CheckBox checkBoxA, CheckBox checkBoxB, CheckBox checkBoxC, MainActivity activity, Runnable onConfirm) {
        this.activity = activity;
        this.dialog = dialog;
        this.checkBoxA = checkBoxA;
        this.checkBoxB = checkBoxB;
        this.checkBoxC = checkBoxC;
        this.onConfirm = onConfirm;
    }

    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // the positive button stays disabled until the check boxes allow it
        View positive = dialog.getButton(-1);
        positive.setEnabled(false);
        CheckBox first = this.checkBoxA;
        CheckBox second = this.checkBoxB;
        CheckBox third = this.checkBoxC;
        ViewActionClickListener toggle = new ViewActionClickListener(positive, first, second, third, 2);
        first.setOnClickListener(toggle);
        second.setOnClickListener(toggle);
        third.setOnClickListener(toggle);
        // Setting the button's own click listener replaces the dialog's default handling, so a tap
        // no longer closes the dialog by itself.
        positive.setOnClickListener(new ConfirmClickListener(dialog, first, second, third, this.activity, this.onConfirm));
        // -3 is DialogInterface.BUTTON_NEUTRAL.
        dialog.getButton(-3).setOnClickListener(new BrokerClickListener(this.activity, dialog, 1));
    }
}
