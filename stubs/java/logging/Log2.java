// Stands in for the Mobile Ads SDK logger.
package logging;

import android.util.Log;

public final class Log2 {
    public static void warn(String message) {
        Log.w("Ads", message);
    }

    public static void error(String message, Throwable error) {
        Log.e("Ads", message, error);
    }

    public static void d(String message, Throwable error) {
        Log.d("Ads", message, error);
    }
}
