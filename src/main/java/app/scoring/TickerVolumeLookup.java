/*
 * Gives a StockRecord's long value from a ticker-keyed map, for use as a sort or sum key.
 */
package app.scoring;

import java.util.HashMap;
import java.util.function.ToLongFunction;

public final class TickerVolumeLookup implements ToLongFunction<StockRecord> {
    public final HashMap values;

    public TickerVolumeLookup(HashMap values) {
        this.values = values;
    }

    @Override
    public long applyAsLong(StockRecord s) {
        String ticker = s.ticker;
        Long defaultValue = 0L;
        // A ticker missing from the map yields 0. Stored values must be Long, or the cast fails.
        return (Long) this.values.getOrDefault(ticker, defaultValue);
    }
}
