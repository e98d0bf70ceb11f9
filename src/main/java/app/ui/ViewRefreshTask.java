/*
 * Runs one of two jobs chosen by the type code and casts its generic fields per job. Type 0 calls
 * a ThrowingSupplier and passes the outcome to the UI thread via runOnUiThread: the result to a
 * ValueCallback or the exception to a Consumer. Either way it then posts a MultiModeRunnable with
 * the button and two texts. Any other type updates an operation settings form from the mode chosen
 * in a spinner.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.dispatch.ActionRunnable;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.OperationControlPolicy;
import com.jalrorio.mobile.model.OperationMode;

import java.util.function.Consumer;

public final class ViewRefreshTask implements Runnable {
    public final int type;
    public final KeyEvent.Callback target;
    public final Object data;
    public final Object ref;
    public final Object consumer;
    public final View view;
    public final Object title;
    public final Object message;
    public ViewRefreshTask(KeyEvent.Callback keyCallback, Object obj, Object obj2, Object obj3, View view, Object obj4, Object obj5, int i) {
        this.type = i;
        this.target = keyCallback;
        this.data = obj;
        this.ref = obj2;
        this.consumer = obj3;
        this.view = view;
        this.title = obj4;
        this.message = obj5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                ThrowingSupplier throwingSupplier = (ThrowingSupplier) this.data;
                ValueCallback valueCallback = (ValueCallback) this.ref;
                Consumer consumer = (Consumer) this.consumer;
                Button button = (Button) this.view;
                CharSequence charSequence = (CharSequence) this.title;
                CharSequence charSequence2 = (CharSequence) this.message;
                try {
                    // Only Exception is caught. An Error propagates, but the finally block still
                    // posts the button runnable.
                    Object object = throwingSupplier.get();
                    activity.runOnUiThread(new ActionRunnable(3, activity, valueCallback, object));
                    // finally runs before the break takes effect, so the button runnable is posted
                    // after the result or error runnable. Called off the UI thread, runOnUiThread
                    // queues them in that order.
                    break;
                } catch (Exception e) {
                    activity.runOnUiThread(new ActionRunnable(4, activity, consumer, e));
                    break;
                } finally {
                    activity.runOnUiThread(new MultiModeRunnable(activity, button, charSequence, charSequence2));
                }
            // The fields map as mode spinner, AI-hidden layout, position-type spinner and row,
            // rebalance spinner and row, and manual-settings layout.
            default:
                Spinner spinner = (Spinner) this.target;
                LinearLayout linearLayout = (LinearLayout) this.data;
                Spinner spinner2 = (Spinner) this.ref;
                LinearLayout linearLayout2 = (LinearLayout) this.consumer;
                Spinner spinner3 = (Spinner) this.view;
                LinearLayout linearLayout3 = (LinearLayout) this.title;
                LinearLayout linearLayout4 = (LinearLayout) this.message;
                // Spinner items must follow OperationMode declaration order. INVALID_POSITION (-1)
                // or a position past the last constant throws ArrayIndexOutOfBoundsException.
                OperationMode selectedMode = OperationMode.values()[spinner.getSelectedItemPosition()];
                // 8 is View.GONE and 0 is View.VISIBLE, so this layout is hidden only in AI mode.
                linearLayout.setVisibility(selectedMode == OperationMode.AI ? 8 : 0);
                boolean isPositionTypeEnabled = OperationControlPolicy.isPositionTypeEnabled(selectedMode);
                boolean isRebalanceEnabled = OperationControlPolicy.isRebalanceEnabled(selectedMode);
                spinner2.setEnabled(isPositionTypeEnabled);
                // Disabled controls stay visible but their rows are dimmed to 45% opacity.
                linearLayout2.setAlpha(isPositionTypeEnabled ? 1.0f : 0.45f);
                spinner3.setEnabled(isRebalanceEnabled);
                linearLayout3.setAlpha(isRebalanceEnabled ? 1.0f : 0.45f);
                linearLayout4.setVisibility(OperationControlPolicy.isManualSettingsVisible(selectedMode) ? 0 : 8);
                break;
        }
    }
}
