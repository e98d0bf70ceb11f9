// Stands in for datatransport's SynchronizationGuard.CriticalSection.
package sync;

public interface Producer {
    Object produce();
}
