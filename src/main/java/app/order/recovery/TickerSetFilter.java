/*
 * Filters against a shared ticker set. Kind 0 keeps positions with positive quantity whose ticker
 * is absent from the set, and any other kind keeps stock records whose ticker is in it. The set is
 * held by reference, so later changes to it affect the results.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.Position;

import app.scoring.StockRecord;

import java.util.HashSet;
import java.util.function.Predicate;

public final class TickerSetFilter implements Predicate {
    public final int kind;
    public final HashSet<String> tickers;

    public TickerSetFilter(HashSet<String> tickers, int kind) {
        this.kind = kind;
        this.tickers = tickers;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                Position position = (Position) value;
                return position.quantity > 0L && !tickers.contains(position.ticker);
            default:
                return tickers.contains(((StockRecord) value).ticker);
        }
    }
}
