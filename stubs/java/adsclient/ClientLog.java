// Stand-in for GMA client logging.
package adsclient;

import android.util.Log;

public final class ClientLog {
    public static void warn(String message) {
        Log.w("Ads", message);
    }

    public static void error(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
