/*
 * A raw Predicate that casts each item to BrokerOrderRecord and compares it with the stored
 * execution and record. It matches on order number, ticker, side, exchange, ordered quantity and
 * remaining quantity. Mode 0 also requires the same trade date, and every other mode omits that
 * check.
 */
package app.market;

import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;

import java.util.function.Predicate;

public final class OrderRecordMatcher implements Predicate {
    public final int mode;
    public final BrokerExecution execution;
    public final BrokerOrderRecord record;
    public OrderRecordMatcher(BrokerExecution e, BrokerOrderRecord r, int mode) {
        this.mode=mode;
        execution=e;
        record=r;
    }
    @Override
    public final boolean test(Object item) {
        // Items that are not BrokerOrderRecord fail with ClassCastException instead of returning
        // false.
        BrokerOrderRecord o=(BrokerOrderRecord)item;
        switch (mode) {
        case 0:
            return execution.brokerOrderNumber.equals(o.execution.brokerOrderNumber)
                && execution.ticker.equals(o.execution.ticker)
                && execution.side.equals(o.execution.side)
                && execution.tradeDate.equals(o.execution.tradeDate)
                && record.exchange.equals(o.exchange)
                && record.quantity==o.quantity
                && execution.remainingQuantity==o.execution.remainingQuantity;
        // Any mode other than 0 compares the same fields as mode 0 except tradeDate.
        default:
            return execution.brokerOrderNumber.equals(o.execution.brokerOrderNumber)
                && execution.ticker.equals(o.execution.ticker)
                && execution.side.equals(o.execution.side)
                && record.exchange.equals(o.exchange)
                && execution.remainingQuantity==o.execution.remainingQuantity
                && record.quantity==o.quantity;
        }
    }
}
