// Stand-in for datatransport's TransportContext.
package app.transport;

public class TransportContext {
    public String backendName;
    public app.priority.Priority priority;
    public byte[] extras;

    public static app.api.ApiResponse builder() {
        return new app.api.ApiResponse();
    }
}
