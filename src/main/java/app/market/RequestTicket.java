/*
 * Orders queued requests by lower priority value first, then by lower sequence number, so requests
 * of equal priority keep arrival order.
 */
package app.market;

public final class RequestTicket implements Comparable<RequestTicket> {
        public final int priority;
        public final long sequence;

        public RequestTicket(long seq, int pri) {
            priority = pri;
            sequence = seq;
        }

        @Override
        public final int compareTo(RequestTicket o) {
            int c = Integer.compare(priority, o.priority);
            return c == 0 ? Long.compare(sequence, o.sequence) : c;
        }
    }
