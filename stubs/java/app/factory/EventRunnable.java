// Stands in for the Mobile Ads SDK event posting task (posts nothing here).
package app.factory;

import android.util.Pair;

import com.google.android.gms.internal.ads.ne0;

public final class EventRunnable implements Runnable {
    public EventRunnable(int kind, ne0 helper, String event, Pair[] pairs) {
    }

    @Override
    public void run() {
    }
}
