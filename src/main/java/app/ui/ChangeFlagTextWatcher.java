/*
 * Sets element 0 of a caller-owned boolean array to true on any text change, so whoever holds the
 * array can tell that the field was edited. It never resets the flag.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class ChangeFlagTextWatcher implements TextWatcher {
    public final boolean[] changed;
    public ChangeFlagTextWatcher(boolean[] zArr) {
        this.changed = zArr;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // The array needs at least one element. The flag is also set by programmatic setText,
        // because TextWatcher fires for every change.
        this.changed[0] = true;
    }
}
