// Stands in for Guava's RegularImmutableList.
package lists;

import java.util.Arrays;
import java.util.List;

public final class ArrayFixedList extends FixedList {
    public static final ArrayFixedList EMPTY = new ArrayFixedList(new Object[0], 0);
    private final List items;

    public ArrayFixedList(Object[] items, int size) {
        // This list allows set, unlike Guava's immutable list, which throws
        // UnsupportedOperationException.
        this.items = Arrays.asList(Arrays.copyOf(items, size));
    }

    @Override
    public List asList() {
        return items;
    }
}
