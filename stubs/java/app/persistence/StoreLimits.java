// Stand-in for datatransport's EventStoreConfig.
package app.persistence;

public final class StoreLimits {
    public long eventTtlMs = 604800000L;
    public int loadBatchSize = 200;
}
