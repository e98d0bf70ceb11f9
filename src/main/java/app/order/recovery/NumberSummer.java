/*
 * Adds two boxed numbers, as Longs for kind 0 and as Doubles for any other kind; passing the other
 * box type throws ClassCastException.
 */
package app.order.recovery;

import java.util.function.BiFunction;

public final class NumberSummer implements BiFunction {
    public final int kind;
    public NumberSummer(int kind) { this.kind = kind; }
    @Override public final Object apply(Object a, Object b) {
        switch (kind) {
            case 0: return Long.sum((Long) a, (Long) b);
            default: return Double.sum((Double) a, (Double) b);
        }
    }
}
