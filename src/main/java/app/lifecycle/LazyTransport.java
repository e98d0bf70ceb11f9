/*
 * Defers building the transport. The LazyValue gets a StrategyNames factory bound to this object,
 * and getTransport casts whatever it yields to TransportHolder.
 */
package app.lifecycle;

import lazy.LazyValue;

public final class LazyTransport {
    public final Runnable callback;
    public final LazyValue lazy;

    public LazyTransport(Runnable runnable) {
        this.callback = runnable;
        StrategyNames factory = new StrategyNames(0, this);
        this.lazy = new LazyValue(factory);
    }

    public final TransportHolder getTransport() {
        return (TransportHolder) lazy.get();
    }
}
