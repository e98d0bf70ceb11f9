// Stand-in for datatransport's GlobalMetrics.
package metrics;

public final class StorageInfo {
    public final StorageUsage usage;

    public StorageInfo(StorageUsage usage) {
        this.usage = usage;
    }
}
