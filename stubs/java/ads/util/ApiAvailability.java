// Stands in for GMS GoogleApiAvailability: Play services are missing (status 1).
package ads.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ApiAvailability {
    public int getAvailabilityStatus(Context context, int minVersion) {
        return 1;
    }

    public Intent getErrorIntent(int status, Context context, String tag) {
        return null;
    }

    public void showErrorNotification(Context context, int status, PendingIntent intent) {
    }
}
