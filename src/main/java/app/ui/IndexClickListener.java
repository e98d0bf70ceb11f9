/*
 * Reports a selection index on click, but only when it differs from the current one, so tapping
 * the selected item does nothing.
 */
package app.ui;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {

    public final int value;
    public final int current;
    public final ProgressIndexListener onSelect;

    public IndexClickListener(int value, int current, ProgressIndexListener onSelect) {
        this.value = value;
        this.current = current;
        this.onSelect = onSelect;
    }

    @Override
    public final void onClick(View view) {
        int value = this.value;
        // For example, value 2 with current 2 is ignored, while value 3 with current 2 calls
        // accept(3).
        if (value != this.current) {
            this.onSelect.accept(value);
        }
    }
}
