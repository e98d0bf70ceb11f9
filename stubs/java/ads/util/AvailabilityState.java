// Stands in for GMS GooglePlayServicesUtil's availability-checked flag.
package ads.util;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AvailabilityState {
    public static final AtomicBoolean checked = new AtomicBoolean();
}
