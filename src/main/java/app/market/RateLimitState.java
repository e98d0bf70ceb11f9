/*
 * Queue state for one domain-and-token pair, guarded by synchronizing on the instance.
 */
package app.market;

import java.util.PriorityQueue;

public final class RateLimitState {

        public final PriorityQueue<RequestTicket> pending = new PriorityQueue<>();

        public long nextSeq;

        public long lastSentNanos;
    }
