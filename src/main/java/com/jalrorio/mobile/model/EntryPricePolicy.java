package com.jalrorio.mobile.model;

/**
 * Pull-back prices for new buys: an anchor price lowered by a multiple of the ATR and rounded
 * down to the tick size. A non-positive anchor or ATR yields zero.
 */
public final class EntryPricePolicy {
    public static final String REVISION = "atr-session-anchor-v3-feasible";

    private EntryPricePolicy() {}

    public static long firstBuyPrice(long sessionAnchorPrice, double latestAtr) {
        return stagedPrice(sessionAnchorPrice, latestAtr, 0.5);
    }

    public static long secondBuyPrice(long sessionAnchorPrice, double latestAtr) {
        return stagedPrice(sessionAnchorPrice, latestAtr, 1.0);
    }

    private static long stagedPrice(long anchor, double atr, double multiplier) {
        if (anchor <= 0L || !Double.isFinite(atr) || atr <= 0.0) return 0L;
        // Example: anchor 10,000 with ATR 333 gives 10,000 - 166.5 = 9,833.5 for the first buy,
        // which rounds to 9,834.
        long raw = Math.max(1L, Math.round(anchor - atr * multiplier));
        // The tick size is chosen from the unrounded price.
        long tick = tickSize(raw);
        // 9,834 with tick 10 becomes 9,830. The result is never below one tick.
        return Math.max(tick, raw / tick * tick); // downward tick rounding
    }

    /** Tick size for the given price band. */
    public static long tickSize(long price) {
        if (price < 2_000L) return 1L;
        if (price < 5_000L) return 5L;
        if (price < 20_000L) return 10L;
        if (price < 50_000L) return 50L;
        if (price < 200_000L) return 100L;
        if (price < 500_000L) return 500L;
        return 1_000L;
    }
}
