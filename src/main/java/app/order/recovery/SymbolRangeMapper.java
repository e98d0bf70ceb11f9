/*
 * Maps a symbol string to the series that owner.dataSource loads for the market and period fixed
 * at construction, which suits mapping a stream of symbols.
 */
package app.order.recovery;

import java.util.function.Function;

public final class SymbolRangeMapper implements Function {
    public final TradingService owner;
    public final String market, period;
    public SymbolRangeMapper(TradingService owner, String market, String period) { this.owner = owner; this.market = market; this.period = period; }
    @Override public final Object apply(Object s) { return owner.dataSource.loadSeries(market, (String) s, period); }
}
