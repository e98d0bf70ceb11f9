// Stands in for the Mobile Ads SDK intent-launch result callback.
package overlay;

public interface ResultCallback {
    void onLaunchResult(boolean launched);

    void onOpenResult(int result);
}
