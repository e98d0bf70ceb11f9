/*
 * Holds an ApiResponse built around a kind-0 NightDataTask whose source is the given
 * LazyTransport, registered with this holder; enabled changes are ignored.
 */
package app.lifecycle;

import builders.ApiResponse;
import toggles.EnabledCallback;

public final class TransportHolder extends EnabledCallback {
    public final ApiResponse transport;

    public TransportHolder(LazyTransport lazyTransport) {
        ApiResponse builder = new ApiResponse(new NightDataTask(0, lazyTransport));
        builder.register(this);
        this.transport = builder;
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
    }
}
