/*
 * Maps a kind code to chart script commands that run on each click. Kinds 0 and 3 zoom by 0.8, and
 * kinds 1 and 4 zoom by 1.25. Kind 2 or any other value resets the chart and then clears its
 * crosshair. The full-screen chart copy in IndicatorDialogListener uses codes 3 to 5.
 */
package app.ui;

import app.chart.ChartView;

public final class ChartControlListener implements android.view.View.OnClickListener {

    private final int kind;

    private final ChartView chart;

    public ChartControlListener(ChartView chart, int kind) {
        this.kind = kind;
        this.chart = chart;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (kind) {
            case 0:
                // 0.8 and 1.25 are reciprocals (0.8 × 1.25 = 1), so each zoom out pairs with a
                // matching zoom in.
                chart.runScript("zoom(0.8)");
                break;
            case 1:
                chart.runScript("zoom(1.25)");
                break;
            case 2:
                chart.runScript("reset()");
                chart.runScript("clearCrosshair()");
                break;
            case 3:
                chart.runScript("zoom(0.8)");
                break;
            case 4:
                chart.runScript("zoom(1.25)");
                break;
            default:
                chart.runScript("reset()");
                chart.runScript("clearCrosshair()");
                break;
        }
    }
}
