/*
 * Click listener that overwrites one EditText with a fixed long amount in decimal, so 500000
 * becomes the text "500000".
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

public final class AmountFillListener implements View.OnClickListener {
    public final EditText inputView;
    public final long value;

    public AmountFillListener(EditText view, long value) {
        super();
        this.inputView = view;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        inputView.setText(String.valueOf(value));
    }
}
