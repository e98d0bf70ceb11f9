package app.factory;

import app.market.DailyBarsResult;
import app.market.DailyDataMissingException;
import app.market.MarketDataService;
import app.util4.AppUtils;

import java.io.IOException;
import java.time.LocalDate;

import org.json.JSONException;

/**
 * Loads a ticker's daily bars from the public chart for the screener. The window covers more days
 * than the 320 that parseDailyCandles keeps, and ends on the trading date whose bar is final
 * (the one isFreshForDate takes as current), so a session's partial bar is left out.
 */
public final class DailyBarLoader {
    public final int kind;
    public final MarketDataService marketData;
    public final String ticker;

    public DailyBarLoader(int kind, MarketDataService marketData, String ticker) {
        this.kind = kind;
        this.marketData = marketData;
        this.ticker = ticker;
    }

    public DailyBarsResult load() throws IOException, InterruptedException, DailyDataMissingException, JSONException {
        LocalDate to = AppUtils.tradingDateOf(System.currentTimeMillis());
        LocalDate from = to.minusDays(480);
        String json = marketData.fetchWithRetry(MarketDataService.buildChartUrl(ticker, from, to));
        return new DailyBarsResult(ticker, MarketDataService.parseDailyCandles(json, from, to));
    }
}
