/*
 * Static collection helpers: join items into a StringBuilder, read a list's last element, and copy
 * a collection into a list.
 */
package app.json;

import app.function.ItemTransform;
import app.prewarm.ApiHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class CollectionUtils extends BrokerConnectListener {
    /**
     * Appends prefix, then the items with separator between them, then postfix. When transform is
     * given its output is appended; otherwise strings and null go in directly, characters as chars
     * and anything else by toString. For example, 1 and "a" with ", " and brackets give [1, a].
     */
    public static final void joinTo(Collection collection, StringBuilder builder, CharSequence separator, CharSequence prefix, CharSequence postfix, CharSequence truncated, ItemTransform transform) {
        builder.append(prefix);
        Iterator it = collection.iterator();
        int count = 0;
        while (it.hasNext()) {
            Object next = it.next();
            count++;
            if (count > 1) {
                builder.append(separator);
            }
            if (transform != null) {
                builder.append((CharSequence) transform.apply(next));
            } else if (next == null || (next instanceof CharSequence)) {
                builder.append((CharSequence) next);
            } else if (next instanceof Character) {
                builder.append(((Character) next).charValue());
            } else {
                builder.append((CharSequence) next.toString());
            }
        }
        builder.append(postfix);
    }

    /**
     * An empty list throws NoSuchElementException instead of an index error.
     */
    public static Object getLast(List list) {
        if (!list.isEmpty()) {
            return list.get(list.size() - 1);
        }
        throw new NoSuchElementException("List is empty.");
    }

    /**
     * An empty collection yields StrategyNames.EMPTY and a single element goes to
     * ApiHelpers.singletonList. A larger collection is copied into a new ArrayList.
     */
    public static List toList(Collection collection) {
        int size = collection.size();
        if (size == 0) {
            return StrategyNames.EMPTY;
        }
        if (size != 1) {
            return new ArrayList(collection);
        }
        return ApiHelpers.singletonList(collection instanceof List ? ((List) collection).get(0) : collection.iterator().next());
    }
}
