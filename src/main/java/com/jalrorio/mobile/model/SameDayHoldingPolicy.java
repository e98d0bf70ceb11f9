/*
 * Removes a protected same-day quantity from a position before exit rules see it, and decides
 * whether a profitable position may be sold. exitPosition rebuilds a smaller Position whose cost
 * and value are scaled to the sellable quantity.
 */
package com.jalrorio.mobile.model;

/** Keeps protected same-day quantities out of exit evaluation. */
public final class SameDayHoldingPolicy {
    private SameDayHoldingPolicy() {}

    public static long protectedQuantity(long requested, long availableExisting) {
        // Clamps both inputs at zero and takes the smaller, so a negative input protects nothing
        // and protection never exceeds what exists.
        return Math.min(Math.max(0L, requested), Math.max(0L, availableExisting));
    }

    public static Position exitPosition(Position position,
                                        long protectedQuantity,
                                        boolean sameDayAuthority) {
        // With same-day authority, or with nothing protected, the original position is returned
        // unchanged.
        if (sameDayAuthority || protectedQuantity <= 0L) return position;
        long sellQuantity = position.quantity - protectedQuantity(position.quantity, protectedQuantity);
        // Cost is prorated. For example, 100 shares costing 1,000,000 with 30 protected leave 70
        // shares at 700,000.
        long purchaseAmount = position.quantity > 0L
                ? Math.round((double) sellQuantity / position.quantity * position.purchaseAmount) : 0L;
        // Market value uses the current price only, and profit is that value minus the prorated
        // cost. returnRate, averagePrice and the day's high and low are carried over unchanged.
        long marketValue = position.currentPrice * sellQuantity;
        return new Position(position.ticker, position.name, sellQuantity,
                position.currentPrice, marketValue, marketValue - purchaseAmount,
                position.returnRate, position.averagePrice, purchaseAmount,
                position.todayHighPrice, position.todayLowPrice);
    }

    public static boolean profitExitAllowed(boolean takeProfit,
                                            double unrealizedReturnRate,
                                            double stopLossRate,
                                            double takeProfitRate) {
        // Only positive, finite returns pass. The take-profit branch needs the return at or above
        // a positive target. The other branch needs it at or below a positive stopLossRate.
        if (!Double.isFinite(unrealizedReturnRate) || unrealizedReturnRate <= 0.0) return false;
        return takeProfit
                ? Double.isFinite(takeProfitRate) && takeProfitRate > 0.0
                        && unrealizedReturnRate >= takeProfitRate
                : Double.isFinite(stopLossRate) && stopLossRate > 0.0
                        && unrealizedReturnRate <= stopLossRate;
    }
}
