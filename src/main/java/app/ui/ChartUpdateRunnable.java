/*
 * Applies a finished chart load to a ChartView in three steps: reference lines from the JSON, then
 * the candles, then a summary label. It does this only if neither the activity nor the panel is
 * destroyed and its requestId still matches the shared latest-request slot.
 */
package app.ui;

import android.widget.TextView;

import app.chart.ChartView;
import app.text.TextBuilder;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ChartInterval;

import java.util.List;

import org.json.JSONArray;

public final class ChartUpdateRunnable implements Runnable {

    public final MainActivity activity;
    public final ChartView panel;
    public final long requestId;
    /**
     * Single-element array shared with the caller. Slot 0 holds the newest request id, so a
     * runnable from an older request sees a mismatch and does nothing.
     */
    public final long[] latestRequest;
    public final JSONArray json;
    public final List candles;
    public final TextView label;
    public final ChartInterval interval;

    public ChartUpdateRunnable(MainActivity activity, ChartView panel, long requestId, long[] latestRequest, JSONArray json, List candles, TextView label, ChartInterval interval) {
        this.activity = activity;
        this.panel = panel;
        this.requestId = requestId;
        this.latestRequest = latestRequest;
        this.json = json;
        this.candles = candles;
        this.label = label;
        this.interval = interval;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        ChartView panel = this.panel;
        List candles = this.candles;
        // Only the latest request may update a live chart
        if (!activity.destroyed && !panel.destroyed && this.requestId == this.latestRequest[0]) {
            panel.setReferenceLines(this.json);
            panel.setCandles(candles);
            // An empty list shows the interval's no-data text. Otherwise, for example, 30 candles
            // give the interval label plus a count of 30 recent segments.
            this.label.setText(candles.isEmpty()
                    ? TextBuilder.join(new StringBuilder(), this.interval.label, " 데이터가 없습니다.")
                    : this.interval.label + " 최근 " + candles.size() + "개 구간");
        }
    }
}
