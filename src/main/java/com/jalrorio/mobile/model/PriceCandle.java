/*
 * One price bar. The constructor turns a null date into an empty string and stores every numeric
 * field as its absolute value, so a negative input from the broker is kept as a positive one.
 */
package com.jalrorio.mobile.model;

/** Broker OHLC bar. Negative inputs are stored as absolute values. */
public final class PriceCandle {
    public final String date;
    public final long open;
    public final long high;
    public final long low;
    public final long close;
    public final long volume;

    public PriceCandle(String date, long open, long high, long low, long close, long volume) {
        this.date = date == null ? "" : date;
        this.open = Math.abs(open);
        this.high = Math.abs(high);
        this.low = Math.abs(low);
        this.close = Math.abs(close);
        this.volume = Math.abs(volume);
    }
}
