/*
 * Decides whether a buy may take a new account-wide position slot, by counting the distinct
 * tickers that are held or have pending buys against a user-chosen cap. The two canOpen overloads
 * share one counting path, and the three-argument form counts holdings alone. heldTickerCount uses
 * the same holdings filter but also skips blank tickers.
 */
package com.jalrorio.mobile.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shared safety arithmetic for user position limits. */
public final class PortfolioPositionLimitPolicy {

    public static final int MINIMUM = 1;
    public static final int DEFAULT_MAXIMUM = 10;
    public static final int MAXIMUM = 30;

    private PortfolioPositionLimitPolicy() {}

    /**
     * Clamps rather than rejects: 0 becomes 1, 45 becomes 30, and 12 stays 12.
     */
    public static int normalizeMaximum(int configured) {
        return Math.max(MINIMUM, Math.min(MAXIMUM, configured));
    }

    /**
     * Unlike normalizeMaximum, this rejects an out-of-range request instead of clamping it.
     */
    public static boolean validMaximum(int requested) {
        return requested >= MINIMUM && requested <= MAXIMUM;
    }

    public static boolean canOpen(String ticker,
                                  List<Position> holdings,
                                  Map<String, Long> pendingBuyQuantities,
                                  int configuredMaximum) {
        // A blank ticker or a non-positive cap refuses the buy outright.
        if (ticker == null || ticker.trim().isEmpty() || configuredMaximum <= 0) return false;
        // The set merges duplicates, so two lots of one ticker take a single slot. Tickers are
        // trimmed, so " A" and "A" count once.
        Set<String> tickers = new HashSet<>();
        if (holdings != null) {
            for (Position holding : holdings) {
                if (holding != null && holding.quantity > 0L && holding.ticker != null) {
                    tickers.add(holding.ticker.trim());
                }
            }
        }
        // A pending buy with a positive quantity reserves a slot just as a holding does. Example:
        // with a cap of 3, holdings A and B and a pending buy of C fill three slots, so D is
        // refused while B is still allowed.
        for (Map.Entry<String, Long> pending : pendingBuyQuantities.entrySet()) {
            if (pending.getValue() != null && pending.getValue() > 0L) {
                tickers.add(pending.getKey().trim());
            }
        }
        // A same-ticker addition never requires a new account-wide slot.
        return tickers.contains(ticker.trim()) || tickers.size() < configuredMaximum;
    }

    public static boolean canOpen(String ticker,
                                  List<Position> holdings,
                                  int configuredMaximum) {
        // An empty map means only the holdings take slots.
        return canOpen(ticker, holdings, Collections.emptyMap(), configuredMaximum);
    }

    /**
     * Zero-quantity holdings, null tickers and blank tickers are skipped, and the rest are counted
     * once each after trimming.
     */
    public static int heldTickerCount(List<Position> holdings) {
        Set<String> tickers = new HashSet<>();
        if (holdings == null) return 0;
        for (Position holding : holdings) {
            if (holding != null && holding.quantity > 0L
                    && holding.ticker != null && !holding.ticker.trim().isEmpty()) {
                tickers.add(holding.ticker.trim());
            }
        }
        return tickers.size();
    }
}
