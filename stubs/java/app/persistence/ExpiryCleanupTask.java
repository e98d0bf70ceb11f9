// Stand-in for datatransport's SQLiteEventStore cleanup functions (record next call time; delete expired).
package app.persistence;

import app.transport.TransportContext;

public final class ExpiryCleanupTask {
    public ExpiryCleanupTask(long time, TransportContext context) {
    }

    public ExpiryCleanupTask(EventStore store, long cutoff, int kind) {
    }
}
