/*
 * Pairs a ticker with its daily candles, the result type of the daily-bar fetch tasks in this
 * package.
 */
package app.market;

import com.jalrorio.mobile.model.PriceCandle;

import java.util.ArrayList;

public final class DailyBarsResult {
    public final String ticker;
    public final ArrayList<PriceCandle> bars;

    public DailyBarsResult(String ticker, ArrayList<PriceCandle> bars) {
        this.ticker = ticker;
        this.bars = bars;
    }
}
