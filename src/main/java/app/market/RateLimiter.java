/*
 * Spaces out HTTP requests per domain-and-token pair. acquire blocks until the caller's ticket
 * heads its bucket's priority queue and the minimum gap since the last release has passed. Buckets
 * are created on first use in a static map shared by all callers.
 */
package app.market;

import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public abstract class RateLimiter {
    public static final HashMap<String, RateLimitState> buckets = new HashMap();

    public static void acquire(String domain, String token, String path) throws InterruptedException {
        RateLimitState state;
        synchronized (buckets) {
            state = buckets.computeIfAbsent(domain + "|" + token, k -> new RateLimitState());
        }
        // Orders go first, other trading and token requests next, everything else last.
        int priority = path.contains("/trading/order") ? 0 : (path.contains("/trading/") || path.contains("/oauth2/")) ? 1 : 2;
        // The gap is 250 ms for one specific host and 1200 ms for every other. domain must parse
        // as a URI, and one with no host gets 1200 ms.
        long intervalMillis = "openapi.koreainvestment.com".equalsIgnoreCase(URI.create(domain).getHost()) ? 250 : 1200;
        synchronized (state) {
            RequestTicket ticket = new RequestTicket(state.nextSeq++, priority);
            state.pending.add(ticket);
            state.notifyAll();
            try {
                while (true) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException("KIS request cancelled");
                    }
                    // Example: with the last send 500 ms ago and a 1200 ms gap, 700 ms remain, so
                    // the head ticket waits that long; a zero lastSentNanos means no request has
                    // gone out yet.
                    long remaining = state.lastSentNanos == 0 ? 0 : (state.lastSentNanos + TimeUnit.MILLISECONDS.toNanos(intervalMillis)) - System.nanoTime();
                    if (state.pending.peek() == ticket && remaining <= 0) {
                        state.lastSentNanos = System.nanoTime();
                        break;
                    }
                    if (state.pending.peek() == ticket) {
                        TimeUnit.NANOSECONDS.timedWait(state, Math.max(1L, remaining));
                    } else {
                        // Tickets behind the head wait until a notifyAll from an add or a removal.
                        state.wait();
                    }
                }
            } finally {
                // Removing the ticket on success, interrupt or error, and then waking all waiters,
                // lets the next ticket become head.
                state.pending.remove(ticket);
                state.notifyAll();
            }
        }
    }
}
