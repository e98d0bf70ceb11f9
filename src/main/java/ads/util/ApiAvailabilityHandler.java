/*
 * Posts a Google Play services error notification on request. A message with what 1 checks
 * availability against PlayServicesUtil.versionCode and, for status 1, 2, 3 or 9, shows a
 * notification carrying the error intent when one exists; any other message is only logged.
 */
package ads.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.internal.ads.fx0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ApiAvailabilityHandler extends fx0 {
    public final ApiAvailability apiAvailability;
    public final Context appContext;

    public ApiAvailabilityHandler(ApiAvailability apiAvailability, Context context) {
        // A thread without a looper falls back to the main looper, so the handler can be built
        // from any thread.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper(), 1);
        this.apiAvailability = apiAvailability;
        // The application context is kept so the handler does not hold a shorter-lived context.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + what);
            return;
        }
        int versionCode = PlayServicesUtil.versionCode;
        ApiAvailability apiAvailability = this.apiAvailability;
        Context context = this.appContext;
        int status = apiAvailability.getAvailabilityStatus(context, versionCode);
        AtomicBoolean checked = AvailabilityState.checked;
        if (status == 1 || status == 2 || status == 3 || status == 9) {
            Intent intent = apiAvailability.getErrorIntent(status, context, "n");
            // A null error intent still shows the notification, only without a PendingIntent.
            apiAvailability.showErrorNotification(context, status, intent == null ? null : PendingIntent.getActivity(context, 0, intent, 201326592));
        }
    }
}
