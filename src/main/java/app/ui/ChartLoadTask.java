/*
 * Runnable covering three steps of chart and analysis loading, chosen by the constructor. Mode 0
 * starts an async button action whose result goes to an AnalysisDialogConsumer. Mode 1 loads price
 * lines and candles for a scan result and hands the outcome to mainHandler. Mode 2 reports a mode
 * 1 failure on the label. The generic fields mean different things in each mode, so each branch
 * casts them back in the order its constructor stored them. Mode 1 posts either a
 * ChartUpdateRunnable or a mode 2 task, and both carry requestId and the shared requestIds array.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import app.chart.ChartView;
import app.order.recovery.TradingService;
import app.json.TradeUtils;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.ScanResult;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;

public final class ChartLoadTask implements Runnable {

    /**
     * 0, 1 or 2, fixed by the constructor. It decides how run reads button, text, callback,
     * exception and chart.
     */
    public final int mode;

    public final MainActivity activity;

    public final Object button;

    public final Serializable text;

    public final Object callback;

    public final Object exception;

    public final Object chart;

    public final long requestId;

    public ChartLoadTask(long requestId, Button button, MainActivity activity, ValueCallback exception, ThrowingSupplier callback, String text, String chart) {
        mode = 0;
        this.activity = activity;
        this.button = button;
        this.text = text;
        this.callback = callback;
        this.exception = exception;
        this.chart = chart;
        this.requestId = requestId;
    }

    /**
     * Mode 1 layout: button holds the scan result, text the interval, callback the requestIds
     * array and exception the label.
     */
    public ChartLoadTask(MainActivity activity, ScanResult scanResult, ChartInterval interval, ChartView chart, long requestId, long[] requestIds, TextView label) {
        mode = 1;
        this.activity = activity;
        button = scanResult;
        text = interval;
        this.chart = chart;
        this.requestId = requestId;
        callback = requestIds;
        exception = label;
    }

    /**
     * Mode 2 layout: button holds the chart, text the requestIds array, chart the label, callback
     * the interval and exception the load error.
     */
    public ChartLoadTask(MainActivity activity, ChartView chart, long requestId, long[] requestIds, TextView label, ChartInterval interval, Exception error) {
        mode = 2;
        this.activity = activity;
        button = chart;
        this.requestId = requestId;
        text = requestIds;
        this.chart = label;
        callback = interval;
        exception = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 :
                // false is passed as runAsyncAction's fifth argument. The consumer gets requestId,
                // the button, both callbacks and both strings, with chart passed before text.
                activity.runAsyncAction((Button) button, (String) text, (ThrowingSupplier) callback, (ValueCallback) exception, false, new AnalysisDialogConsumer(requestId, (Button) button, activity, (ValueCallback) exception, (ThrowingSupplier) callback, (String) chart, (String) text));
                break;
            case 1 : {
                MainActivity mainActivity = activity;
                ScanResult scanResult = (ScanResult) button;
                ChartInterval interval = (ChartInterval) text;
                ChartView targetChart = (ChartView) chart;
                long requestId = this.requestId;
                long[] requestIds = (long[]) callback;
                TextView label = (TextView) exception;
                try {
                    String ticker = scanResult.ticker;
                    TradingService service = mainActivity.tradingService;
                    // Price lines for this ticker are built from the active account's positions
                    // and the full trade history before candles are fetched. A failure in either
                    // step falls into the catch.
                    JSONArray logs = TradeUtils.buildPriceLines(ticker, service.loadAccountState(service.activeAccount).positions, mainActivity.tradingService.getTradeHistory());

                    List prices = mainActivity.tradingService.loadCandles(scanResult.ticker, interval);
                    mainActivity.mainHandler.post(new ChartUpdateRunnable(mainActivity, targetChart, requestId, requestIds, logs, prices, label, interval));
                } catch (Exception loadError) {
                    // Any exception becomes a mode 2 task on the main handler, which shows the
                    // error only if this load is still current.
                    mainActivity.mainHandler.post(new ChartLoadTask(mainActivity, targetChart, requestId, requestIds, label, interval, loadError));
                }
            }
                break;
            default : {
                MainActivity mainActivity = activity;
                ChartView chart = (ChartView) button;
                long currentRequestId = requestId;
                long[] loadRequestIds = (long[]) text;
                TextView textView = (TextView) this.chart;
                ChartInterval interval = (ChartInterval) callback;
                Exception error = (Exception) exception;

                // The error is shown only if the activity is alive, the chart is not yet ready and
                // requestIds[0] still equals this task's id. For example, id 3 failing while
                // requestIds[0] is 4 shows nothing.
                if (!mainActivity.destroyed && !chart.ready && currentRequestId == loadRequestIds[0]) {
                    textView.setText(interval.label + " 조회 실패 · " + MainActivity.errorMessage(error));
                }
            }
        }
    }
}
