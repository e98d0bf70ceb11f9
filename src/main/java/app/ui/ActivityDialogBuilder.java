/*
 * Builds AlertDialogs for MainActivity that turn a plain title into the activity's own title view
 * and attach a DialogAttachListener to each created dialog's window. The activity field is set in
 * the constructor, so it is ready before any setTitle call.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.jalrorio.mobile.MainActivity;
import com.google.android.gms.internal.ads.DialogAttachListener;

/**
 * {@link #setTitle} 를 사용자 정의 {@link #setCustomTitle} 로 바꾼다.
 */
public final class ActivityDialogBuilder extends android.app.AlertDialog.Builder {
public final MainActivity activity;

/**
 * The first argument supplies the title views; the second serves only as the dialog context for
 * the superclass.
 */
public ActivityDialogBuilder(MainActivity activity, MainActivity context, int themeResId) { super(context, themeResId); this.activity = activity; }

@Override
public final android.app.AlertDialog create() {
    android.app.AlertDialog dialog = super.create();
    View decorView = dialog.getWindow().getDecorView();
    // 대화상자 창이 붙고 떨어질 때의 처리를 건다.
    decorView.addOnAttachStateChangeListener(new DialogAttachListener(this, dialog));
    return dialog;
}

@Override
public final AlertDialog.Builder setTitle(CharSequence charSequence) { return setCustomTitle(activity.createDialogTitle(charSequence)); }
}
