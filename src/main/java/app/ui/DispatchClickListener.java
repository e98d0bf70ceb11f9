/*
 * Routes a click by kind to one untyped target. Kind 0 treats the target as a Dialog and dismisses
 * it; any other kind treats it as an ActionRunnable and runs it.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import app.lifecycle.ActionRunnable;

public final class DispatchClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public DispatchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
        Dialog dialog = (Dialog) target;
        dialog.dismiss();
        return;
    }
            default: {
        // The cast throws ClassCastException if the target does not match the kind.
        ActionRunnable action = (ActionRunnable) target;
        action.run();
        return;
    }
        }
    }
}
