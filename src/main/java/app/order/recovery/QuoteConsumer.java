/*
 * Routes quotes into a TradingService. Kind 0 passes realtime quotes straight to onRealtimeQuote.
 * Any other kind treats the value as a night-market quote and calls onNightQuote while holding the
 * service's quoteLock, so that update cannot interleave with other code synchronized on the same
 * lock.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.RealtimeQuote;

import java.util.function.Consumer;

public final class QuoteConsumer implements Consumer {
    public final int kind;
    public final TradingService target;

    public QuoteConsumer(TradingService target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                target.onRealtimeQuote((RealtimeQuote) value);
                return;
            default:
                TradingService service = target;
                NightMarketSnapshot.Quote quote = (NightMarketSnapshot.Quote) value;
                synchronized (service.quoteLock) {
                    service.onNightQuote(quote);
                }
        }
    }
}
