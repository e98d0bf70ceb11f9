// Stand-in for datatransport's ClientMetrics.
package metrics;

import java.util.List;

public final class DroppedEventCounts {
    public final UploadState window;
    public final List groups;
    public final StorageInfo storage;
    public final String sessionId;

    public DroppedEventCounts(UploadState window, List groups, StorageInfo storage, String sessionId) {
        this.window = window;
        this.groups = groups;
        this.storage = storage;
        this.sessionId = sessionId;
    }
}
