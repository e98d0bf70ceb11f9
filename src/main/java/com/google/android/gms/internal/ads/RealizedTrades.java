package com.google.android.gms.internal.ads;

import java.util.List;

/** Realized trades and the count of sells with no matching buy. */
public final class RealizedTrades {
    public final List trades;
    public final int unmatchedSells;

    public RealizedTrades(List trades, int unmatchedSells) {
        this.trades = trades;
        this.unmatchedSells = unmatchedSells;
    }
}
