// Stands in for the Mobile Ads SDK JSON helper defaults.
package adutil;

public final class JsonUtils {
    public static final Object DEFAULT = new Object();
}
