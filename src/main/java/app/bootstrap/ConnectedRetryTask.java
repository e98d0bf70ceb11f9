/*
 * Runs one upload attempt for a transport context. Under the critical section of the EventStore
 * cast from deps.f, it first runs the TTL branch of DroppedEventsReader and then checks the active
 * network. When connected, it hands the context and attempt number to deps.j. Otherwise it queues
 * a RetryScheduler, which reschedules with the next attempt number. A StoreException from any of
 * these steps also reschedules with attemptNumber + 1.
 */
package app.bootstrap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.internal.consent_sdk.d;

import app.api.ApiResponse;
import app.persistence.EventStore;
import app.sync.StoreException;
import app.transport.TransportContext;

public final class ConnectedRetryTask implements Runnable {
    public final d deps;
    public final TransportContext transportContext;
    public final int attemptNumber;
    public final Runnable completion;

    public ConnectedRetryTask(d dependencies, TransportContext transportContext, int attemptNumber, Runnable completion) {
        this.deps = dependencies;
        this.transportContext = transportContext;
        this.attemptNumber = attemptNumber;
        this.completion = completion;
    }

    @Override
    public final void run() {
        TransportContext transportContext = this.transportContext;
        int attemptNumber = this.attemptNumber;
        Runnable completion = this.completion;

        d deps = this.deps;
        EventStore eventStore = (EventStore) deps.f;

        try {
            EventStore eventStore2 = (EventStore) deps.c;
            eventStore.runCriticalSection(new DroppedEventsReader(eventStore2, 1));

            // getActiveNetworkInfo returns null when no network is active, so a null result is
            // treated as offline.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) ((Context) deps.a).getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                deps.j(transportContext, attemptNumber);
            } else {
                eventStore.runCriticalSection(new RetryScheduler(deps, transportContext, attemptNumber));
            }
        } catch (StoreException e) {
            ((ApiResponse) deps.d).schedule(transportContext, attemptNumber + 1, false);
        } finally {
            // completion runs in finally, so the caller learns the attempt ended even when an
            // exception other than StoreException escapes.
            completion.run();
        }
    }
}
