/*
 * Reschedules a transport context through the ApiResponse cast from deps.d, passing the next
 * attempt number and a false flag, so attempt 2 is queued as attempt 3. produce always returns
 * null.
 */
package app.bootstrap;

import com.google.android.gms.internal.consent_sdk.d;

import app.api.ApiResponse;
import app.sync.Producer;
import app.transport.TransportContext;

public final class RetryScheduler implements Producer {
    public final d deps;
    public final TransportContext transportContext;
    public final int attemptNumber;

    public RetryScheduler(d dependencies, TransportContext transportContext, int attemptNumber) {
        this.deps = dependencies;
        this.transportContext = transportContext;
        this.attemptNumber = attemptNumber;
    }

    @Override
    public final Object produce() {
        ((ApiResponse) this.deps.d).schedule(this.transportContext, this.attemptNumber + 1, false);
        return null;
    }
}
