/*
 * Runs the action every time the spinner reports a selection, including the first selection
 * Android reports after layout. Losing the selection does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.dispatch.ActionRunnable;

public final class SpinnerRunListener implements AdapterView.OnItemSelectedListener {
    public final ActionRunnable action;

    public SpinnerRunListener( ActionRunnable act) { action = act; }

    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { action.run(); }
    @Override public void onNothingSelected(AdapterView<?> p) {}
}
