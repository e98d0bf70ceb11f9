/*
 * Handles the list of matching tickers from a stock search by branching on the number of results.
 * No match clears the shared selection slot and shows a status message and a toast. Exactly one
 * match goes straight to the selection handler, and several matches open a dialog to choose from.
 */
package app.ui;

import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;

import java.util.List;

public final class StockListCallback implements ValueCallback {
    public final MainActivity activity;
    public final String[] selectedTicker;
    public final TextView statusView;
    public final StockCodePicker selectionHandler;

    public StockListCallback(MainActivity activity, String[] selectedTicker, TextView statusView, StockCodePicker selectionHandler) {
        this.activity = activity;
        this.selectedTicker = selectedTicker;
        this.statusView = statusView;
        this.selectionHandler = selectionHandler;
    }

    @Override
    public final void accept(Object obj) {
        List list = (List) obj;
        if (list.isEmpty()) {
            // Clearing slot 0 keeps an earlier ticker from remaining selected after a failed
            // search.
            this.selectedTicker[0] = "";
            this.statusView.setText("\uac80\uc0c9 \uacb0\uacfc \uc5c6\uc74c");
            this.statusView.setTextColor(this.activity.upColor);
            this.activity.showToast("\uc804\uccb4 \ucf54\uc2a4\ud53c\u00b7\ucf54\uc2a4\ub2e5 \ubaa9\ub85d\uc5d0\uc11c \ucc3e\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc815\ud655\ud55c \uc774\ub984 \ub610\ub294 \ucf54\ub4dc\ub97c \uc785\ub825\ud558\uc138\uc694.");
        } else if (list.size() == 1) {
            // A single result skips the dialog, so no extra tap is needed.
            this.selectionHandler.accept((String) list.get(0));
        } else {
            // The elements must be Strings, because toArray into a String array fails on any other
            // type; the chosen entry is resolved from the same list by ChoiceClickListener.
            this.activity.createThemedDialog().setTitle("\uc885\ubaa9 \uc120\ud0dd").setItems((CharSequence[]) list.toArray(new String[0]), new ChoiceClickListener(0, this.selectionHandler, list)).setNegativeButton("\ucde8\uc18c", null).show();
        }
    }
}
