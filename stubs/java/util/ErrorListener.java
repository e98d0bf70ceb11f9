// Stands in for the Mobile Ads SDK pinger error callback.
package util;

public interface ErrorListener {
    void onError(Throwable error);
}
