// Stands in for datatransport's CctTransportBackend (its read timeout and data encoder).
package backend;

public final class TransportProcessor {
    public int readTimeout = 40000;
    public app.profile.MultiCallbackAdapter adapter;
}
