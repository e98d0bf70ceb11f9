// Stands in for Guava's ImmutableList as the signature verifier uses it.
package lists;

import java.util.Collections;
import java.util.List;

public abstract class FixedList {
    public static final FixedListIterator EMPTY_ITERATOR = new FixedListIterator(Collections.emptyList());

    public abstract List asList();

    public boolean isEmpty() {
        return asList().isEmpty();
    }

    public FixedListIterator listIterator(int index) {
        return new FixedListIterator(asList().subList(index, asList().size()));
    }
}
