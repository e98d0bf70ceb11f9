// Stand-in for datatransport's SynchronizationGuard.CriticalSection.
package producer;

public interface Producer {
    Object enqueueEvent();
}
