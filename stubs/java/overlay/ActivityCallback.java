// Stands in for the Mobile Ads SDK overlay launch callback.
package overlay;

public interface ActivityCallback {
    void onLaunched();
}
