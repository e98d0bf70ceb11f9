// Stand-in for datatransport's LogSourceMetrics.
package metrics;

import java.util.List;

public final class DropGroup {
    public static final int DEFAULT_SIZE = 0;
    public final List events;
    public final String source;

    public DropGroup(List events, String source) {
        this.events = events;
        this.source = source;
    }
}
