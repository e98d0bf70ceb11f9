// Stands in for a ServiceLoader-style iterator over an item source.
package items;

import java.util.Iterator;

public final class ItemIterator implements Iterator {
    private final Iterator items;

    public ItemIterator(ItemSource source, Class type) {
        this.items = source.items(type);
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public Object next() {
        return items.next();
    }
}
