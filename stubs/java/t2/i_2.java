// Stand-in for GMA client logging (d = warning with cause).
package t2;

import android.util.Log;

public final class i_2 {
    public static void d(String message, Throwable error) {
        Log.w("Ads", message, error);
    }

    public static void g(String message, Throwable error) {
        Log.w("Ads", message, error);
    }

    public static void e(String message) {
        Log.i("Ads", message);
    }
}
