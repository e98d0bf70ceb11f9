// Stand-in for GMA log configuration (level) and info logging.
package adsutil;

import android.util.Log;

public final class AdLog {
    public static int level;

    public static void info(String message) {
        Log.i("Ads", message);
    }
}
