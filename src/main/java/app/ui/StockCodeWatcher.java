/*
 * Keeps codeHolder[0] in step with typed text: it gets the trimmed text when all of it is a valid
 * code, else the empty string, so partial entries clear any earlier code.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class StockCodeWatcher implements TextWatcher {
    public final boolean[] suppressWatch;
    public final String[] codeHolder;

    public StockCodeWatcher(boolean[] suppressWatch, String[] codeHolder) {
        this.suppressWatch = suppressWatch;
        this.codeHolder = codeHolder;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // Skips updates while the picker sets the text itself.
        if (!this.suppressWatch[0]) {
            String code = "";
            String[] holder = this.codeHolder;
            // The whole trimmed text must fit: " 123456 " stores 123456, while "12345" stores the
            // empty string.
            if (text.toString().trim().matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
                code = text.toString().trim();
            }

            holder[0] = code;
        }
    }
}
