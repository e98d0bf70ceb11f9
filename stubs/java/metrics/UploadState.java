// Stand-in for datatransport's TimeWindow.
package metrics;

public final class UploadState {
    public final long startMillis;
    public final long endMillis;

    public UploadState(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
