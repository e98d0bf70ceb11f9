// Stands in for datatransport's CCT BatchedLogRequest.
package requests;

public final class BatchRequest {
}
