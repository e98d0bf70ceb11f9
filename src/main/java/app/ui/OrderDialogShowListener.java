/*
 * Configures the order dialog's positive button once the dialog is shown. AlertDialog only has its
 * buttons after show, so this listener is where the button is enabled from the shared flag and
 * given an OrderSubmitListener carrying every dialog field. Setting the listener on the Button
 * itself replaces AlertDialog's default handler, which dismisses the dialog. A click therefore
 * leaves the dialog open unless that listener closes it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;

public final class OrderDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    /**
     * One-element array shared with other listeners. Only element 0 is read here, and only once at
     * show time.
     */
    public final boolean[] enabled;
    public final AccountConfig account;
    public final EditText quantityField;
    public final Spinner sideSpinner;
    public final EditText priceField;
    public final boolean manual;
    public final Position[] positions;
    public final Spinner typeSpinner;
    public final OrderRequest.Side side;
    public final Position position;
    public final Button confirmButton;
    public OrderDialogShowListener(AlertDialog alertDialog, Button button, EditText editText, EditText editText2, Spinner spinner, Spinner spinner2, MainActivity mainActivity, AccountConfig accountConfig, OrderRequest.Side side, Position position, boolean z, Position[] positionArr, boolean[] zArr) {
        this.dialog = alertDialog;
        this.confirmButton = button;
        this.quantityField = editText;
        this.priceField = editText2;
        this.sideSpinner = spinner;
        this.typeSpinner = spinner2;
        this.activity = mainActivity;
        this.account = accountConfig;
        this.side = side;
        this.position = position;
        this.manual = z;
        this.positions = positionArr;
        this.enabled = zArr;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        // -1 is DialogInterface.BUTTON_POSITIVE.
        Button button = alertDialog.getButton(-1);
        button.setEnabled(this.enabled[0]);
        // All state is passed on unchanged. Passing the same enabled array lets the submit
        // listener see and change the flag that other holders share.
        button.setOnClickListener(new OrderSubmitListener(
                alertDialog, this.confirmButton, this.quantityField, this.priceField,
                this.sideSpinner, this.typeSpinner, this.activity, this.account,
                this.side, this.position, this.manual, this.positions, this.enabled));
    }
}
