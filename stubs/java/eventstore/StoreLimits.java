// Stand-in for datatransport's EventStoreConfig.
package eventstore;

/**
 * Holds only two of EventStoreConfig's limits.
 */
public final class StoreLimits {
    public static final StoreLimits DEFAULT = new StoreLimits(10485760L, 81920);
    public final long maxStorageBytes;
    public final int maxBlobBytes;

    public StoreLimits(long maxStorageBytes, int maxBlobBytes) {
        this.maxStorageBytes = maxStorageBytes;
        this.maxBlobBytes = maxBlobBytes;
    }
}
