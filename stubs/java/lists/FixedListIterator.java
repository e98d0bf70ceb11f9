// Stands in for Guava's UnmodifiableListIterator.
package lists;

import java.util.Iterator;
import java.util.List;

/**
 * Only forward steps, unlike Guava's list iterator.
 */
public final class FixedListIterator {
    private final Iterator items;

    public FixedListIterator(List items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public Object next() {
        return items.next();
    }
}
