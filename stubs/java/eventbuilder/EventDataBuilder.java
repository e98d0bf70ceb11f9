// Stand-in for datatransport's EventInternal.Builder.
package eventbuilder;

import java.util.Map;

import transport.EventData;
import transport.PayloadBlob;

public final class EventDataBuilder {
    public String transportName;
    public PayloadBlob payload;
    public long eventMillis;
    public long uptimeMillis;
    public Integer code;
    public Map<String, String> metadata;

    /**
     * No required-field check here, unlike datatransport's builder, which throws
     * IllegalStateException for unset required fields.
     */
    public EventData build() {
        EventData event = new EventData();
        event.transportName = transportName;
        event.payload = payload;
        event.eventMillis = eventMillis;
        event.uptimeMillis = uptimeMillis;
        event.code = code;
        event.metadata = metadata;
        return event;
    }
}
