/*
 * Supplies wall-clock milliseconds to code that takes a LongSupplier.
 */
package app.market;

import java.util.function.LongSupplier;

public final class SystemClockMillis implements LongSupplier {
    @Override
    public long getAsLong() {
        return System.currentTimeMillis();
    }
}
