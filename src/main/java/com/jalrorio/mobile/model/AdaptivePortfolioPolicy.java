/*
 * Turns index moves and account size into a stock share and a position count. stockWeight maps the
 * average index change to a weight capped by the minimum cash ratio. positionCount converts that
 * weight and the total value into a slot count. additionalBudget gives what is left to invest
 * after reserved orders and held stock.
 */
package com.jalrorio.mobile.model;

/** Deterministic portfolio-breadth policy. */
public final class AdaptivePortfolioPolicy {
    public static final String REVISION = "adaptive-allocation-v4-capital-sized-targets";

    public static final int MAX_AUTO_POSITIONS = 30;

    private AdaptivePortfolioPolicy() { }

    public static double stockWeight(MarketSnapshot market, OperationSettings settings) {
        if (market == null || !Double.isFinite(market.kospiChangeRate)
                || !Double.isFinite(market.kosdaqChangeRate)) return 0;
        double average = (market.kospiChangeRate + market.kosdaqChangeRate) / 2;
        double base;
        // The curve is piecewise. At or below -1.5 the weight is 0.5, it rises linearly to 0.7 at
        // 0, stays at 0.7 up to +1, then climbs to 0.85 at +2 and beyond. An average of -0.75
        // gives 0.6.
        if (average <= -1.5) base = 0.5;
        else if (average < 0) base = 0.5 + ((average + 1.5) * 0.2 / 1.5);
        else if (average <= 1.0) base = 0.7;
        else base = 0.7 + (Math.min(1.0, average - 1.0) * 0.15);
        return Math.max(0, Math.min(base, 1.0 - settings.minCashRatio));
    }

    public static int positionCount(long totalValue, double stockWeight, double maxTargetRatio) {
        if (totalValue <= 0 || !Double.isFinite(stockWeight) || stockWeight <= 0
                || !Double.isFinite(maxTargetRatio) || maxTargetRatio <= 0) return 0;
        // Breadth grows with the square root of invested capital in units of two million won.
        double scale = Math.sqrt(Math.min(1.0, stockWeight) * totalValue / 2_000_000.0);
        // Takes the larger of the capital-based count and the count that keeps each slot under
        // maxTargetRatio. Weight 0.7 on 20,000,000 gives ceil(sqrt(7)) = 3, and a ratio of 0.1
        // gives 7, so 7 is used before the 1 to 30 clamp.
        int weightScaled = Math.max((int) Math.ceil(scale), (int) Math.ceil(stockWeight / maxTargetRatio));
        return Math.min(MAX_AUTO_POSITIONS, Math.max(1, weightScaled));
    }

    public static int positionLimit(OperationMode mode, long totalValue, MarketSnapshot market,
                                    OperationSettings settings) {
        if (mode == OperationMode.AI) {
            return positionCount(totalValue, market, settings);
        }
        return settings.maxPositions;
    }

    public static int positionCount(long totalValue, MarketSnapshot market, OperationSettings settings) {
        return positionCount(totalValue, stockWeight(market, settings), settings.maxPositionRatio);
    }


    public static long additionalBudget(long totalValue, double stockWeight,
                                        long reservedOrders, long currentStock) {
        if (totalValue <= 0 || !Double.isFinite(stockWeight) || stockWeight <= 0) return 0L;
        double capped = Math.min(1.0, stockWeight);
        double available = capped * totalValue - Math.max(0L, reservedOrders)
                - Math.max(0L, currentStock);
        // Negative reserved or held amounts count as zero, and a shortfall returns 0 rather than a
        // negative budget.
        return (long) Math.max(0.0, Math.floor(available));
    }

    public static double fundedStockWeight(MarketSnapshot market, OperationSettings settings,
                                           long totalValue, long reservedOrders) {
        return MarketContextPolicy.targetWeight(stockWeight(market, settings),
                totalValue, reservedOrders, market == null ? 1.0 : market.newBuyScale);
    }
}
