/*
 * Adapts a TradingService to ThrowingSupplier and TickerNormalizer. get loads market data for type
 * 0 and fundamentals for any other type. normalize delegates ticker normalization to the service.
 * reportProgress writes a formatted progress message under the "monitor_status" state key.
 */
package app.ui;

import app.order.recovery.TradingService;
import app.scoring.TickerNormalizer;
import app.text.TextFormatter;

public final class MarketDataRefresher implements ThrowingSupplier, TickerNormalizer {
    public final int type;
    public final TradingService service;
    public MarketDataRefresher(TradingService outer, int type) {
        this.type = type;
        this.service = outer;
    }

    @Override
    public String normalize(String tickerOrNull) {
        return service.normalizeTicker(tickerOrNull);
    }

    public void reportProgress(int completed, int total) {
        String message = TextFormatter.formatProgress(completed, total, "전체 기술자료 갱신 ", "/");
        // Each call overwrites the previous message, so only the latest progress is stored.
        service.database.putState("monitor_status", message);
    }

    @Override
    public Object get() throws Exception {
        switch (this.type) {
            case 0:
                return service.loadMarketData();
            default:
                return service.loadFundamentals();
        }
    }
}
