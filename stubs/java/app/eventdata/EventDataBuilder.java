// Stand-in for datatransport's EventInternal and its Builder (metadata only).
package app.eventdata;

import java.util.HashMap;
import java.util.Map;

public final class EventDataBuilder {
    public static final class Event {
        public final Map<String, String> metadata;

        public Event(Map<String, String> metadata) {
            this.metadata = metadata;
        }

        public EventDataBuilder toBuilder() {
            EventDataBuilder builder = new EventDataBuilder();
            builder.metadata.putAll(metadata);
            return builder;
        }
    }

    public final Map<String, String> metadata = new HashMap<>();

    public EventDataBuilder addMetadata(String name, String value) {
        metadata.put(name, value);
        return this;
    }

    /**
     * No required-field check; datatransport's builder throws when name, payload or times are
     * unset.
     */
    public Event build() {
        return new Event(new HashMap<>(metadata));
    }
}
