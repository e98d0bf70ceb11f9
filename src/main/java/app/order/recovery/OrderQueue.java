/*
 * Holds a list of items and hands out copies of it.
 */
package app.order.recovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class OrderQueue {
    public final ArrayList items;

    public OrderQueue() {
        items = new ArrayList<>();
        // Unused maps; these allocations have no effect.
        new HashMap<>();
        new HashMap<>();
    }

    public List snapshot() {
        // The emptiness check runs without the lock; an empty list returns the shared immutable
        // empty list instead of a copy.
        if (items.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    public OrderQueue(ArrayList items) {
        this.items = items;
    }
}
