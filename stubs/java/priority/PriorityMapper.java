// Stand-in for datatransport's PriorityMapping.
package priority;

import encoding.Priority;

public final class PriorityMapper {
    public static int toValue(Priority priority) {
        return priority.ordinal();
    }
}
