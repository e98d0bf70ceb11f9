// Stand-in for datatransport's EventInternal.
package transport;

import java.util.Map;

/**
 * Unlike datatransport's immutable AutoValue EventInternal, every field here is public and
 * writable, with no builder or required-field checks.
 */
public final class EventData {
    public String transportName;
    public PayloadBlob payload;
    public long eventMillis;
    public long uptimeMillis;
    public Integer code;
    public Map<String, String> metadata;
}
