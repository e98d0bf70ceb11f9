// Stand-in for datatransport's SynchronizationGuard.CriticalSection.
package app.sync;

public interface Producer {
    Object produce();
}
