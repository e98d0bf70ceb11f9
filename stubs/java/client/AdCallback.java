// Stands in for the Mobile Ads SDK overlay click callback.
package client;

public interface AdCallback {
    void onOverlayLaunch();
}
