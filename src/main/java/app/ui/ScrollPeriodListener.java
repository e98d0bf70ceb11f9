/*
 * Turns the horizontal scroll position of a tab strip into a tab index. It stores the index on the
 * activity and sets a label to the day or night futures title for that index.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.trading.rebalance.RebalanceStore;
import com.jalrorio.mobile.MainActivity;

public final class ScrollPeriodListener implements View.OnScrollChangeListener {
    public final MainActivity activity;
    public final int columns;
    public final TextView label;
    public ScrollPeriodListener(MainActivity main, int i, TextView textView) {
        this.activity = main;
        this.columns = i;
        this.label = textView;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int i, int i2, int i3, int i4) {
        // Snap the horizontal scroll offset to the nearest tab slot.
        int tabSlotW = Math.max(1, columns);
        int scrollX = Math.max(0, i);
        // The position is rounded to the nearest slot. With columns 120, scrollX 170 gives
        // (170+60)/120 = 1, and scrollX 180 gives 2. Width is at least 1 to avoid division by
        // zero, negative overscroll counts as 0, and clampTabIndex bounds the result.
        int newIndex = RebalanceStore.clampTabIndex((scrollX + tabSlotW / 2) / tabSlotW);


        this.activity.fontScale = newIndex;
        // A cached kind of "krx_day" selects day futures; any other value, including none, selects
        // night futures.
        String key = "krx_day".equals(this.activity.getCachedValue("night_kospi200_kind")) ? "주간선물" : "야간선물";
        String title = RebalanceStore.formatMarketTab(key, newIndex);
        label.setText(title);
    }
}
