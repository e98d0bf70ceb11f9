// Stand-in for datatransport's DefaultScheduler (event store plus upload scheduler).
package app.dispatch;

import eventstore.EventStore;
import transport.TransportContext;

public final class EventDispatcher {
    public interface Scheduler {
        void dispatch(TransportContext context, int attempt, boolean force);
    }

    public EventStore store = new EventStore();
    public Scheduler transport = (context, attempt, force) -> { };
}
