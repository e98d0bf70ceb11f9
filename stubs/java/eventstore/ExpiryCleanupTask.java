// Stand-in for datatransport's SQLiteEventStore next-call-time function.
package eventstore;

import transport.TransportContext;

public final class ExpiryCleanupTask {
    public ExpiryCleanupTask(long time, TransportContext context) {
    }
}
