// Stands in for the Mobile Ads SDK service singletons.
package runtime;

import android.util.Log;

import ads.util.AdUtils;
import support.IntentLauncher;

public final class Globals {
    public static final Globals instance = new Globals();
    public final AdUtils adUtils = new AdUtils(0);
    public final IntentLauncher intentLauncher = new IntentLauncher();
    public final ErrorReporter errorReporter = new ErrorReporter();

    public static final class ErrorReporter {
        public void report(String where, Throwable error) {
            Log.w("Ads", where, error);
        }
    }
}
