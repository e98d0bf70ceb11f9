/*
 * Holds the seven views of one stock row so they can be filled together: text views for name,
 * price, change, volume, status and time, plus a SparklineView stored as infoView. It only keeps
 * the references passed to the constructor and has no behavior of its own.
 */
package app.ui;

import android.widget.TextView;

import app.chart.SparklineView;

public final class ResultViews {
    public final TextView statusView;
    public final SparklineView infoView;
    public final TextView changeView;
    public final TextView volumeView;
    public final TextView timeView;
    public final TextView priceView;
    public final TextView nameView;

    public ResultViews(TextView nameView, TextView priceView, SparklineView infoView, TextView changeView, TextView volumeView, TextView statusView, TextView timeView) {
        super();
        this.nameView = nameView;
        this.priceView = priceView;
        this.infoView = infoView;
        this.changeView = changeView;
        this.volumeView = volumeView;
        this.statusView = statusView;
        this.timeView = timeView;
    }
}
