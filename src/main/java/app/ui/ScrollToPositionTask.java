/*
 * Scrolls a snap scroll view so the slot of the clamped tab index starts at the left edge. This
 * reverses the rounding in ScrollPeriodListener.
 */
package app.ui;

import app.chart.SnapScrollView;
import app.trading.rebalance.RebalanceStore;

public final class ScrollToPositionTask implements Runnable {
    public final SnapScrollView view;
    public final int position;
    public final int columns;
    public ScrollToPositionTask(SnapScrollView v, int pos, int cols) {
        this.view = v;
        this.position = pos;
        this.columns = cols;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int index = RebalanceStore.clampTabIndex(this.position);
        int tabSlotW = Math.max(1, this.columns);
        // Position 2 with columns 120 scrolls to x = 240. Columns of 0 or less count as 1.
        int scrollX = index * tabSlotW;

        this.view.scrollTo(scrollX, 0);
    }
}
