package app.ui;

import android.widget.TextView;

/**
 * The live-quote views of one holding or candidate row, kept in MainActivity.callbacks by ticker.
 * Kind 1 candidate list row, 3 holding card, 4 candidate grid cell, 5 holding list row.
 */
public final class HoldingViewState {
    public final int kind;
    public final TextView priceView;
    public final TextView changeView;
    public final TextView detailView;
    public final TextView valueView;
    public final long quantity;
    public final long purchaseAmount;
    public final long averagePrice;
    public final long todayHigh;
    public final long todayLow;
    public TextView weightView;
    public long totalValue;
    public long marketValue;

    public HoldingViewState(int kind, TextView priceView, TextView changeView, TextView detailView, TextView valueView,
                            long quantity, long purchaseAmount, long averagePrice, long todayHigh, long todayLow) {
        this.kind = kind;
        this.priceView = priceView;
        this.changeView = changeView;
        this.detailView = detailView;
        this.valueView = valueView;
        this.quantity = quantity;
        this.purchaseAmount = purchaseAmount;
        this.averagePrice = averagePrice;
        this.todayHigh = todayHigh;
        this.todayLow = todayLow;
    }
}
