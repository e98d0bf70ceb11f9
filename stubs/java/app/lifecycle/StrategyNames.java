// Stand-in for a numbered Kotlin lambda class (kind 0: builds the TransportHolder of a LazyTransport).
package app.lifecycle;

import java.util.function.Supplier;

public final class StrategyNames implements Supplier<Object> {
    private final Object owner;

    public StrategyNames(int kind, Object owner) {
        this.owner = owner;
    }

    @Override
    public Object get() {
        return new TransportHolder((LazyTransport) owner);
    }
}
