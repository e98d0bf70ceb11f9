// Stands in for the Mobile Ads SDK log level settings.
package support;

import android.util.Log;

public final class LogConfig {
    public static int level;

    public static void logDebug(String message) {
        Log.d("Ads", message);
    }
}
