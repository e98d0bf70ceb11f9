// Stands in for the Play Store bound-service client (never binds here).
package app.prewarm;

import android.content.Context;
import android.content.Intent;

import ads.util.AdUtils;

public final class BoundService {
    public BoundService(Context context, String name, Intent intent, AdUtils clock) {
    }
}
