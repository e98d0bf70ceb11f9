// Stand-in for datatransport's PersistedEvent.
package eventstore;

import transport.EventData;
import transport.TransportContext;

public final class StoredEvent {
    public final long id;
    public final TransportContext context;
    public final EventData event;

    public StoredEvent(long id, TransportContext context, EventData event) {
        this.id = id;
        this.context = context;
        this.event = event;
    }
}
