/*
 * A BooleanSupplier that returns true for every kind value, so kind never changes the result.
 */
package app.order.recovery;

import java.util.function.BooleanSupplier;

public final class AlwaysTrueCondition implements BooleanSupplier {
    public final int kind;
    public AlwaysTrueCondition(int kind) { this.kind = kind; }
    @Override public final boolean getAsBoolean() {
        switch (kind) { case 0: return true; default: return true; } }
}
