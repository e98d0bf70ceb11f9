/*
 * Reacts to spinner selections by kind on one untyped target. Kinds 0, 3, 4 and any higher kind
 * run the target as a Runnable, whatever was picked. Kind 1 enables an EditText only for position
 * 0 and dims it otherwise. Kind 2 stores the position in the activity's retryCount and rebuilds
 * the performance view.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.jalrorio.mobile.MainActivity;

public final class SelectionListener implements AdapterView.OnItemSelectedListener {

    public final int kind;
    public final Object target;

    public SelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void nothingSelectedCallback(AdapterView<?> view) {
    }

    private final void nothingSelectedInput(AdapterView<?> view) {
    }

    private final void nothingSelectedPerformance(AdapterView<?> view) {
    }

    private final void nothingSelectedBroker(AdapterView<?> view) {
    }

    private final void nothingSelectedToggle(AdapterView<?> view) {
    }

    private final void nothingSelectedSort(AdapterView<?> view) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> view, View itemView, int position, long id) {
        switch (kind) {
            case 0: {
        ((Runnable) target).run();
        return;
    }
            case 1: {
        View input = (EditText) target;
        input.setEnabled(position == 0);
        // Alpha 0.45 makes the disabled field look dimmed, while 1.0 shows it fully opaque.
        input.setAlpha(position == 0 ? 1.0f : 0.45f);
        return;
    }
            case 2: {
        MainActivity activity = (MainActivity) target;
        // Comparing first skips a rebuild when the stored position is selected again.
        if (position != activity.retryCount) {
            activity.retryCount = position;
            activity.buildPerformanceView();
        }
        return;
    }
            case 3: {
        ((Runnable) target).run();
        return;
    }
            case 4: {
        ((Runnable) target).run();
        return;
    }
            default: {
        ((Runnable) target).run();
        return;
    }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> view) {
    }
}
