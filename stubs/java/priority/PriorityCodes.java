// Stands in for datatransport's PriorityMapping.valueOf(int).
package priority;

import encoding.Priority;

public final class PriorityCodes {
    private PriorityCodes() {}

    public static Priority fromCode(int code) {
        return Priority.values()[code];
    }
}
