// Stands in for GMS GooglePlayServicesUtil's version constant.
package ads.util;

public final class PlayServicesUtil {
    public static final int versionCode = 12451000;
}
