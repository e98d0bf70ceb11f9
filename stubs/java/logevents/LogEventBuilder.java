// Stand-in for datatransport's ClientMetrics.Builder.
package logevents;

import java.util.ArrayList;

public final class LogEventBuilder {
    public Object dropGroups = new ArrayList<>();
    public Object uploadState;
    public Object storageInfo;
    public Object sessionId;
}
