// Stand-in for Kotlin's SynchronizedLazyImpl.
package lazy;

import java.util.function.Supplier;

public final class LazyValue {
    private Supplier<?> factory;
    private Object value;

    public LazyValue(Supplier<?> factory) {
        this.factory = factory;
    }

    public synchronized Object get() {
        if (factory != null) {
            value = factory.get();
            factory = null;
        }
        return value;
    }
}
