// Stand-in for datatransport's PersistedEvent.
package app.persistence;

import app.eventdata.EventDataBuilder;
import app.transport.TransportContext;

/**
 * This stub compares by identity, unlike datatransport PersistedEvent, whose AutoValue class
 * compares by value.
 */
public final class StoredEvent {
    public final long id;
    public final TransportContext transportContext;
    public final EventDataBuilder.Event event;

    public StoredEvent(long id, TransportContext transportContext, EventDataBuilder.Event event) {
        this.id = id;
        this.transportContext = transportContext;
        this.event = event;
    }
}
