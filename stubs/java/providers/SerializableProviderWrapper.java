// Stand-in for Guava's Suppliers.MemoizingSupplier.
package providers;

import java.io.Serializable;

public class SerializableProviderWrapper implements ValueProvider, Serializable {
    public final ValueProvider delegate;

    /**
     * Accepts a null delegate, unlike Guava's MemoizingSupplier, which rejects it, and offers no
     * get, so it never calls the delegate or caches a value.
     */
    public SerializableProviderWrapper(ValueProvider delegate) {
        this.delegate = delegate;
    }
}
