// Stands in for UMP's privacy-options form completion: moves the form to the given state.
package app.tasks;

import com.google.android.gms.internal.consent_sdk.w_2;

public final class CompletionRunnable implements Runnable {
    public final w_2 form;
    public final int state;

    public CompletionRunnable(w_2 form, int state) {
        this.form = form;
        this.state = state;
    }

    @Override
    public void run() {
        form.b(state);
    }
}
