// Stands in for the Play Store prewarm availability check: never available here.
package availability;

import android.app.Activity;

public final class ServiceAvailability {
    public static boolean isAvailable(Activity activity) {
        return false;
    }
}
