/*
 * Dialog choice handler for the interval options tied to buttons[4]. The chosen index is written
 * into the selected array and shown on buttons[4] with a ▾ marker. That index also picks the
 * interval MainActivity loads, and then the dialog closes.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import app.chart.ChartView;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.ScanResult;

public final class OptionPickerListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final int[] selected;

    public final Button[] buttons;

    public final String[] labels;

    public final ScanResult scanResult;

    public final ChartInterval[] intervals;

    public final ChartView chart;

    public final TextView label;

    public final long[] requestIds;

    public OptionPickerListener(TextView label, MainActivity activity, ScanResult scanResult, ChartView chart, int[] selected, long[] requestIds, Button[] buttons, ChartInterval[] intervals, String[] labels) {
        this.activity = activity;
        this.selected = selected;
        this.buttons = buttons;
        this.labels = labels;
        this.scanResult = scanResult;
        this.intervals = intervals;
        this.chart = chart;
        this.label = label;
        this.requestIds = requestIds;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Writing slot 0 of the caller's array lets other code holding the same array see the
        // choice.
        selected[0] = which;
        // which indexes both labels and intervals, so those arrays must share order. For example,
        // which 2 shows labels[2] + " ▾" and loads intervals[2].
        buttons[4].setText(labels[which] + " ▾");
        MainActivity.highlightButton(buttons, 4);

        ChartInterval interval = intervals[which];
        activity.loadChartData(scanResult, interval, chart, label, requestIds);

        dialog.dismiss();
    }
}
