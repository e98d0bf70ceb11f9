/*
 * Applies a chart options dialog when its button is clicked. The six check boxes are read in order
 * into a new ChartOptions, which is then handed to the chart view.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.chart.ChartOptions;
import app.chart.ChartView;

public final class OptionsDialogClickListener implements DialogInterface.OnClickListener {

    public final ChartView panel;
    public final CheckBox cbFirst;
    public final CheckBox cbSecond;
    public final CheckBox cbThird;
    public final CheckBox cbFourth;
    public final CheckBox cbFifth;
    public final CheckBox cbSixth;

    public OptionsDialogClickListener(ChartView panel, CheckBox cbFirst, CheckBox cbSecond, CheckBox cbThird, CheckBox cbFourth, CheckBox cbFifth, CheckBox cbSixth) {
        this.panel = panel;
        this.cbFirst = cbFirst;
        this.cbSecond = cbSecond;
        this.cbThird = cbThird;
        this.cbFourth = cbFourth;
        this.cbFifth = cbFifth;
        this.cbSixth = cbSixth;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Argument order must match the ChartOptions constructor, first box to sixth; swapping two
        // boxes silently maps each to the wrong option. Boxes are read at click time, so the
        // listener sees whatever the user ticked.
        ChartOptions options = new ChartOptions(this.cbFirst.isChecked(), this.cbSecond.isChecked(), this.cbThird.isChecked(), this.cbFourth.isChecked(), this.cbFifth.isChecked(), this.cbSixth.isChecked());
        this.panel.setOptions(options);
    }
}
