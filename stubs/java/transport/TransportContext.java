// Stand-in for datatransport's TransportContext.
package transport;

/**
 * Unlike datatransport's immutable AutoValue TransportContext, fields are public and writable, and
 * builder returns a builders.ApiResponse instead of a TransportContext.Builder.
 */
public class TransportContext {
    public String backendName = "";
    public encoding.Priority priority = encoding.Priority.DEFAULT;
    public byte[] extras;

    public static builders.ApiResponse builder() {
        return new builders.ApiResponse(null);
    }
}
