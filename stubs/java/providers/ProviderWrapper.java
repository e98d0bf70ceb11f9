// Stand-in for Guava's Suppliers.NonSerializableMemoizingSupplier.
package providers;

public class ProviderWrapper implements ValueProvider {
    public final ValueProvider delegate;

    /**
     * Keeps a null delegate without complaint, unlike Guava's NonSerializableMemoizingSupplier,
     * which rejects null; it also has no memoizing get.
     */
    public ProviderWrapper(ValueProvider delegate) {
        this.delegate = delegate;
    }
}
