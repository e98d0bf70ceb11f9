// Stand-in for the ad SDK's banner handle (a disposable subscription); only dispose() is called.
package app.common;

public interface SubscriptionHandle {
    void dispose();
}
