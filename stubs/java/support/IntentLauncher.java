// Stands in for the Mobile Ads SDK intent launcher.
package support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.internal.ads.ie0;

public final class IntentLauncher {
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public static void launchWithTracking(Context context, Intent intent, ie0 tracker, String requestId) {
        context.startActivity(intent);
    }

    public static void prepareIntent(Context context, Intent intent) {
    }

    public int openWithHelper(Context context, Uri uri, Bundle extras) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return 5;
    }
}
