// Stand-in for datatransport's LogEventDropped.Reason.
package app.logging;

public enum DropReason {
    MAX_RETRIES_REACHED, INVALID_PAYLOD
}
