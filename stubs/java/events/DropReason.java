// Stand-in for datatransport's LogEventDropped.Reason (numeric code).
package events;

public final class DropReason {
    public final int code;

    public DropReason(int code) {
        this.code = code;
    }
}
