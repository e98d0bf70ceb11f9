/*
 * Click handler for one chart interval button. It highlights the button at index and asks
 * MainActivity to load the chart for the matching interval. index selects both buttons[index] and
 * intervals[index], so the two arrays must be in the same order.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.chart.ChartView;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.ScanResult;

public final class IntervalClickListener implements android.view.View.OnClickListener {

    public final MainActivity activity;

    public final Button[] buttons;

    public final int index;

    public final ScanResult scanResult;

    public final ChartInterval[] intervals;

    public final ChartView chart;

    public final TextView label;

    /**
     * This array reaches ChartLoadTask, where requestIds[0] decides whether a load failure is
     * still shown.
     */
    public final long[] requestIds;

    public IntervalClickListener(MainActivity activity, Button[] buttons, int index, ScanResult scanResult, ChartInterval[] intervals, ChartView chart, TextView label, long[] requestIds) {
        this.activity = activity;
        this.buttons = buttons;
        this.index = index;
        this.scanResult = scanResult;
        this.intervals = intervals;
        this.chart = chart;
        this.label = label;
        this.requestIds = requestIds;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.highlightButton(buttons, index);

        ChartInterval interval = intervals[index];
        activity.loadChartData(scanResult, interval, chart, label, requestIds);
    }
}
