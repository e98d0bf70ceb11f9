/*
 * Opens one of two chart dialogs depending on kind. Kind 0 builds a checkbox panel seeded from the
 * chart's current indicator options and shows it in a themed dialog. The apply button of that
 * dialog hands all six boxes to an options listener for the same chart. Any other kind builds a
 * full-screen dialog holding a new chart copied from the original's options, reference lines and
 * candles, with zoom and reset buttons bound to the copy and a close button wired to the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalrorio.mobile.MainActivity;
import com.avs.aaa.R;

import app.chart.ChartOptions;
import app.chart.ChartView;
import app.util3.AppHelpers;

public final class IndicatorDialogListener implements android.view.View.OnClickListener {

    private final int kind;

    private final MainActivity activity;

    private final ChartView chart;

    public IndicatorDialogListener(MainActivity activity, ChartView chart, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.chart = chart;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ChartView source = chart;
                // Options are read once, so each box starts from the settings in effect when the
                // panel opens; Cancel has no listener and leaves them unchanged.
                ChartOptions options = source.getOptions();

                LinearLayout panel = activity.createColumn(activity.surfaceColor2);
                panel.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
                CheckBox movingAverageBox = activity.createCheckBox("이동평균선 5 · 20 · 60 · 120", options.movingAverages);
                CheckBox bollingerBox = activity.createCheckBox("볼린저밴드 20 · 2.0", options.bollinger);
                CheckBox volumeBox = activity.createCheckBox("거래량 · 거래량 평균선", options.volume);
                CheckBox macdBox = activity.createCheckBox("MACD 12 · 26 · 9", options.macd);
                CheckBox rsiBox = activity.createCheckBox("RSI 14 · Signal 9", options.rsi);
                CheckBox trendBox = activity.createCheckBox("추세선", options.trendLine);
                panel.addView(movingAverageBox);
                panel.addView(bollingerBox);
                panel.addView(volumeBox);
                panel.addView(macdBox);
                panel.addView(rsiBox);
                panel.addView(trendBox);

                // The boxes are passed in a different order from the panel layout (macd and rsi
                // before trend, volume last), and this order must match the listener's constructor
                // parameters, not the on-screen order.
                Dialog dialog = activity.createThemedDialog().setTitle("차트 지표")
                    .setView(panel).setNegativeButton("취소", null)
                    .setPositiveButton("적용", new OptionsDialogClickListener(
                            source, movingAverageBox, bollingerBox, macdBox, rsiBox, trendBox, volumeBox
                    )).create();
                // The show listener is attached before show() so it is in place when the dialog
                // first appears.
                dialog.setOnShowListener(new DialogShowListener(activity, dialog, 1));
                dialog.show();
                break;
            default:
                LinearLayout container = activity.createColumn(activity.surfaceColor);
                container.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
                AppHelpers.applySystemBarPadding(container);
                LinearLayout header = activity.createRow(0);
                header.setGravity(Gravity.CENTER_VERTICAL);
                // Zero width with weight 1 lets the title take all the header width left beside
                // the 44dp close button.
                header.addView(activity.createText("전체 차트", 15, activity.primaryTextColor, Typeface.BOLD),
                        new LinearLayout.LayoutParams(0, activity.dp(44), 1));
                Button close = activity.createToolButton("×", null);
                close.setTextSize(21);
                close.setTypeface(null, Typeface.NORMAL);
                close.setPadding(0, 0, 0, activity.dp(2));
                close.setMinWidth(0);
                close.setMinimumWidth(0);
                close.setContentDescription("전체 차트 닫기");
                header.addView(close, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
                container.addView(header);

                // A separate ChartView is filled from the original instead of moving it, so the
                // original stays in its own layout and zooming in the dialog changes only the
                // copy.
                ChartView other = new ChartView(activity);
                // Clearing the minimum height lets the weighted zero-height params below size the
                // copy to whatever space the header and controls leave.
                other.setMinimumHeight(0);
                ChartView original = this.chart;
                other.setOptions(original.getOptions());
                other.setReferenceLines(original.getReferenceLines());
                other.setCandles(original.getCandles());
                // -1 is MATCH_PARENT for the width; height 0 with weight 1 gives the chart all the
                // remaining vertical space.
                LinearLayout.LayoutParams otherLayoutParams = new LinearLayout.LayoutParams(-1, 0, 1);
                otherLayoutParams.topMargin = activity.dp(4);
                container.addView(other, otherLayoutParams);

                ViewGroup controls = activity.createRow(0);
                // Codes 3, 4 and 5 give zoom out, zoom in, and reset with crosshair clearing in
                // ChartControlListener.
                Button minus = activity.createToolButton("-", new ChartControlListener(other, 3));
                Button plus = activity.createToolButton("+", new ChartControlListener(other, 4));
                Button reset = activity.createToolButton("초기화", new ChartControlListener(other, 5));
                controls.addView(minus, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
                LinearLayout.LayoutParams plusLayoutParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1);
                plusLayoutParams.setMarginStart(activity.dp(5));
                controls.addView(plus, plusLayoutParams);
                // Weights 1, 1 and 2 give the reset button half of the row and each zoom button a
                // quarter, less the 5dp margins.
                LinearLayout.LayoutParams resetLayoutParams = new LinearLayout.LayoutParams(0, activity.dp(44), 2);
                resetLayoutParams.setMarginStart(activity.dp(5));
                controls.addView(reset, resetLayoutParams);
                container.addView(controls, activity.topMarginParams(5));

                // The theme is chosen from the activity's darkMode flag when the dialog opens and
                // does not change while it is shown.
                Dialog d = new Dialog(activity, activity.darkMode ? R.style.Theme_AVSMobile_Dark : R.style.Theme_AVSMobile_Light);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // -1 by -1 makes the content fill the whole dialog window.
                d.setContentView(container, new ViewGroup.LayoutParams(-1, -1));
                // The close listener is set only here because it is given the dialog object, which
                // did not exist when the button was created.
                close.setOnClickListener(new DispatchClickListener(0, d));
                d.setOnShowListener(new DialogShowListener(activity, d, 0));
                d.show();
                break;
        }
    }
}
