package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * Shows {@link #container} only when the spinner selection is index 0;
 * any other selection hides the container.
 */
public final class VisibilityItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final LinearLayout container;

    public VisibilityItemSelectedListener( LinearLayout lin) {
        container = lin;
    }

    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        // onNothingSelected leaves the current visibility as it is.
        container.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
    }

    @Override public void onNothingSelected(AdapterView<?> p) {}
}
