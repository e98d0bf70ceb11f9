/*
 * Loads daily candles for one ticker as one Callable in a batch, writing into maps shared by all
 * tasks of that batch. Non-empty results go into bars, while failures and empty results go into
 * errors keyed by ticker. A shared counter drives periodic progress reports to the listener.
 */
package app.market;

import app.factory.DailyBarLoader;
import app.ui.MarketDataRefresher;

import com.jalrorio.mobile.model.PriceCandle;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MarketDataFetchTask implements Callable<DailyBarsResult> {
    public final MarketDataService marketData;
    public final Set<String> pendingTickers;
    public final String ticker;
    public final ConcurrentHashMap<String, String> errors;
    public final ConcurrentHashMap<String, ArrayList<PriceCandle>> bars;
    public final AtomicInteger completedCount;
    public final MarketDataRefresher progressListener;
    public final ArrayList<?> tickers;

    public MarketDataFetchTask(MarketDataService marketData,
                               ConcurrentHashMap.KeySetView<String, Boolean> pendingTickers,
                               String ticker, ConcurrentHashMap<String, String> errors,
                               ConcurrentHashMap<String, ArrayList<PriceCandle>> bars,
                               AtomicInteger completedCount, MarketDataRefresher progressListener,
                               ArrayList<?> tickers) {
        this.marketData = marketData;
        this.pendingTickers = pendingTickers;
        this.ticker = ticker;
        this.errors = errors;
        this.bars = bars;
        this.completedCount = completedCount;
        this.progressListener = progressListener;
        this.tickers = tickers;
    }

    @Override
    public DailyBarsResult call() {
        DailyBarsResult result = null;
        try {
            // The ticker is added to the shared pending set and is not removed in this task.
            pendingTickers.add(ticker);
            result = new DailyBarLoader(15, marketData, ticker).load();
            ArrayList<PriceCandle> fetched = result.bars;
            // An empty load counts as an error, so this task puts a ticker into bars or errors but
            // never both.
            if (fetched.isEmpty()) {
                errors.put(ticker, "NO_DAILY_BARS");
            } else {
                bars.put(ticker, fetched);
            }
        } catch (Exception exception) {
            // Any failure discards the partial result, so the caller receives null for this
            // ticker.
            result = null;
            errors.put(ticker,
                    MarketDataService.errorCode(exception));
            if (exception instanceof InterruptedException) {
                // 인터럽트 상태를 복원합니다.
                Thread.currentThread().interrupt();
            }
        } finally {
            // The counter is shared by all tasks, so reports cover the whole batch: with 60
            // tickers, progress is reported at 25, 50 and 60, and failures count too.
            int finishedCount = completedCount.incrementAndGet();
            // 25건마다, 그리고 마지막에 진행을 보고하며 보고 실패는 수집을 멈추지 않습니다.
            if (finishedCount % 25 == 0 || finishedCount == tickers.size()) {
                try {
                    progressListener.reportProgress(finishedCount, tickers.size());
                } catch (RuntimeException ignored) {
                }
            }
        }
        return result;
    }
}
