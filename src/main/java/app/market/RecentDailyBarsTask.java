/*
 * Fetches the last week of daily candles for one ticker, drops unparseable or out-of-window dates,
 * fails on inconsistent OHLC values and returns the rest deduplicated by date.
 */
package app.market;

import com.jalrorio.mobile.model.PriceCandle;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class RecentDailyBarsTask implements Callable<DailyBarsResult> {
    public final MarketDataService marketData;
    public final String ticker;

    public RecentDailyBarsTask(MarketDataService marketData, String ticker) {
        this.marketData = marketData;
        this.ticker = ticker;
    }

    @Override
    public DailyBarsResult call()
            throws IOException, InterruptedException, DailyDataMissingException, JSONException {
        LocalDate to = LocalDate.now(MarketDataService.SEOUL_ZONE);
        // The window covers eight calendar days in Seoul time, with both from and to included.
        LocalDate from = to.minusDays(7);
        String json = marketData.fetchWithRetry(MarketDataService.buildChartUrl(ticker, from, to));
        // Keyed by the raw date string, so a later candle with the same date replaces an earlier
        // one, and the result follows the TreeMap's string order.
        TreeMap<String, PriceCandle> unique = new TreeMap<>();
        for (PriceCandle candle : MarketDataService.parseCandles(json)) {
            LocalDate date;
            try {
                date = LocalDate.parse(candle.date, MarketDataService.DATE_FORMAT);
            } catch (DateTimeException ignored) {
                continue;
            }
            if (date.isBefore(from) || date.isAfter(to))
                continue;
            // 저가·고가가 시가·종가 범위와 맞지 않으면 전체 조회를 실패로 처리합니다.
            if (candle.low > Math.min(candle.open, candle.close)
                    || candle.high < Math.max(candle.open, candle.close))
                throw new DailyDataMissingException("DAILY_OHLC_INCONSISTENT");
            unique.put(candle.date, candle);
        }
        // An empty list is returned when no candle survives; this task does not treat that as an
        // error.
        return new DailyBarsResult(ticker, new ArrayList<>(unique.values()));
    }
}
