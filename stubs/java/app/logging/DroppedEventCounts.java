// Stand-in for datatransport's ClientMetrics (dropped-event counts).
package app.logging;

public final class DroppedEventCounts {
    public static int defaultCount;
}
