// Stand-in for datatransport's SynchronizationException.
package app.sync;

public class StoreException extends RuntimeException {
}
