/*
 * Keeps the ad banner in step with window attachment. Attaching refreshes the banner, and
 * detaching the activity's content frame disposes the current ad handle.
 */
package app.ui;

import android.view.View;

import app.common.SubscriptionHandle;
import com.jalrorio.mobile.MainActivity;

public final class AttachStateListener implements View.OnAttachStateChangeListener {

    public final MainActivity activity;

    public AttachStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        this.activity.refreshAdBanner();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        MainActivity activity = this.activity;
        // Only the content frame triggers disposal; other views using this listener are ignored on
        // detach.
        if (activity.contentFrame == view) {
            SubscriptionHandle handle = activity.adView;
            if (handle != null) {
                // RuntimeExceptions from dispose are swallowed, so a detach never crashes the
                // activity.
                try {
                    handle.dispose();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }
}
