/*
 * Builds a BoundService named "HpoaService" on the application context only when
 * ServiceAvailability reports it available; otherwise service is null, so callers must check it
 * before use.
 */
package app.prewarm;

import android.app.Activity;
import android.content.Intent;

import ads.util.AdUtils;
import availability.ServiceAvailability;

/*
  Creates the bound "HpoaService" connection when the service is available.
*/
public final class HpoaServiceLauncher implements ServiceProvider {
  public final Activity activity;
  public final BoundService service;

  public HpoaServiceLauncher(Intent intent, Activity activity) {
    this.activity = activity;
    if (ServiceAvailability.isAvailable(activity)) {

      service = new BoundService(
        activity.getApplicationContext(),
        "HpoaService",
        intent,
        new AdUtils(3)
      );

    } else this.service = null;
  }
}
