package com.google.android.gms.internal.ads;

/** The planner's dependency pair: i the EntryPriceState, j the TradingService. */
public final class lx1 {
    public final Object i;
    public final Object j;

    public lx1(Object i, Object j) {
        this.i = i;
        this.j = j;
    }
}
