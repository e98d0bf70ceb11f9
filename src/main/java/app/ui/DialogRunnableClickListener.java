/*
 * Runs a stored Runnable when a dialog button is clicked and ignores which dialog and button
 * fired. Type 0 casts it to ActionRunnable and any other type casts it to ChartLoadTask. A
 * mismatched object therefore throws ClassCastException at click time, not at construction.
 */
package app.ui;

import android.content.DialogInterface;

import app.lifecycle.ActionRunnable;

public final class DialogRunnableClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Runnable action;
    public DialogRunnableClickListener(int i, Runnable obj) {
        this.type = i;
        this.action = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                ActionRunnable action2 = (ActionRunnable) this.action;
                action2.run();
                break;
            default:
                ChartLoadTask action = (ChartLoadTask) this.action;
                action.run();
                break;
        }
    }
}
