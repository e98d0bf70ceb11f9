/*
 * Starts a current-price lookup for the order screen. It pairs a CheckBoxClickListener of kind 7,
 * as the background task, with a QuoteResponseHandler, as the completion handler, and passes both
 * to runWithProgress along with the first button and a progress label. The arrays and views go
 * through unchanged, so the handler can update the labels, spinner and inputs when the quote
 * arrives.
 */
package app.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.dispatch.CheckBoxClickListener;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

public final class PriceQueryRunnable implements Runnable {

    public final MainActivity activity;
    /**
     * Only element 0 is read, and only when run is called.
     */
    public final Button[] buttons;
    public final String[] tickers;
    public final EditText input;
    public final boolean[] flags;
    public final TextView labelA;
    public final TextView labelB;
    public final TextView labelC;
    public final AccountConfig account;
    public final Spinner spinner;
    public final EditText inputA;
    public final EditText inputB;

    public PriceQueryRunnable(MainActivity activity, Button[] buttons, String[] tickers, EditText input, boolean[] flags, TextView labelA, TextView labelB, TextView labelC, AccountConfig account, Spinner spinner, EditText inputA, EditText inputB) {
        this.activity = activity;
        this.buttons = buttons;
        this.tickers = tickers;
        this.input = input;
        this.flags = flags;
        this.labelA = labelA;
        this.labelB = labelB;
        this.labelC = labelC;
        this.account = account;
        this.spinner = spinner;
        this.inputA = inputA;
        this.inputB = inputB;
    }

    @Override
    public final void run() {
        // The button is read at run time rather than at construction, so a button placed in slot 0
        // after this runnable was built is still used.
        Button button = this.buttons[0];
        MainActivity activity = this.activity;
        String[] tickers = this.tickers;
        EditText input = this.input;
        CheckBoxClickListener task = new CheckBoxClickListener(7, activity, tickers, input);
        QuoteResponseHandler handler = new QuoteResponseHandler(activity, input, tickers, this.flags, this.labelA, this.labelB, this.labelC, this.account, this.spinner, this.inputA, this.inputB);
        activity.runWithProgress(button, "현재가 조회 중", task, handler, false);
    }
}
