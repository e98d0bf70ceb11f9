/*
 * Chart time frames, each with a display label, a short timeframe code and a minute span. The span
 * is zero for the day, week, month and year frames.
 */
package com.jalrorio.mobile.model;

public enum ChartInterval {
    DAY("일봉", "1d"),
    WEEK("주봉", "1w"),
    MONTH("월봉", "1mo"),
    YEAR("년봉", "1y"),
    MINUTE_1("1분", "1m", 1),
    MINUTE_3("3분", "3m", 3),
    MINUTE_5("5분", "5m", 5),
    MINUTE_10("10분", "10m", 10),
    MINUTE_30("30분", "30m", 30),
    MINUTE_60("60분", "60m", 60),
    MINUTE_120("120분", "120m", 120);

    public final String label;
    public final String tossTimeframe;
    public final int minuteSpan;

    ChartInterval(String label, String tossTimeframe) {
        this(label, tossTimeframe, 0);
    }

    ChartInterval(String label, String tossTimeframe, int minuteSpan) {
        this.label = label;
        this.tossTimeframe = tossTimeframe;
        // A negative span is stored as zero, so isIntraday is true only for the positive minute
        // spans.
        this.minuteSpan = Math.max(0, minuteSpan);
    }

    public boolean isIntraday() { return minuteSpan > 0; }
}
