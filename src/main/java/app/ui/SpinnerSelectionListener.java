/*
 * Records a spinner selection and then runs a callback. Until the activity's dataLoaded is set,
 * the position is saved in pendingRequests. The callback runs on every selection either way.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.jalrorio.mobile.MainActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final MainActivity activity;
    public final Runnable callback;

    public SpinnerSelectionListener(MainActivity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onItemSelected(AdapterView<?> view, View itemView, int position, long id) {
        MainActivity activity = this.activity;
        // Once data is loaded, pendingRequests keeps its last saved value.
        if (!activity.dataLoaded) {
            activity.pendingRequests = position;
        }
        this.callback.run();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> view) {
    }
}
