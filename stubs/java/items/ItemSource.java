// Stands in for a ServiceLoader-style item source.
package items;

import java.util.Iterator;

public interface ItemSource {
    Iterator items(Class type);
}
