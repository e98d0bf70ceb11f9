package com.google.android.gms.internal.ads;

import android.app.AlertDialog;
import android.view.View;

import app.ui.ActivityDialogBuilder;
import app.ui.DialogShowListener;

/** Colours a themed dialog's buttons once its window is attached (the buttons exist by then). */
public final class DialogAttachListener implements View.OnAttachStateChangeListener {
    public final ActivityDialogBuilder builder;
    public final AlertDialog dialog;

    public DialogAttachListener(ActivityDialogBuilder builder, AlertDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        new DialogShowListener(builder.activity, dialog, 1).onShow(dialog);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
