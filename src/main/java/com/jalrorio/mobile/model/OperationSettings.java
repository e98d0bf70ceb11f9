/*
 * Holds operation settings and repairs each input into its allowed range at construction, so later
 * code can rely on the limits. Ratios and rates are clamped, take-profit levels are forced
 * non-decreasing, and the two buy-split weights are rescaled to percentages that sum to 100.
 * defaults() supplies the standard values through the same constructor.
 */
package com.jalrorio.mobile.model;

/** 운용 설정. 입력값은 생성 시 허용 범위로 보정된다. */
public final class OperationSettings {
    public enum Rebalance {
        WEEKLY("매주"), MONTHLY("매월"), QUARTERLY("분기"), HALF_YEAR("반기");
        public final String label; Rebalance(String label) { this.label = label; }
    }
    public final boolean reinvestProfit;
    public final boolean confirmBeforeAutoTrade;
    public final Rebalance rebalance;
    public final int maxPositions;
    public final double maxPositionRatio;
    public final double minCashRatio;
    public final String sectors;
    public final double stopLossRate;
    public final double takeProfit1;
    public final double takeProfit2;
    public final double takeProfit3;
    public final int buySplit1;
    public final int buySplit2;
    public final double maxDailyBuyRatio;
    public final double maxDailySellRatio;
    public OperationSettings(boolean reinvestProfit, boolean confirmBeforeAutoTrade,
                             Rebalance rebalance, int maxPositions, double maxPositionRatio,
                             double minCashRatio, String sectors, double stopLoss, double takeProfit1,
                             double takeProfit2, double takeProfit3, int split1, int split2,
                             double maxDailyBuy, double maxDailySell) {
        this.reinvestProfit = reinvestProfit;
        this.confirmBeforeAutoTrade = confirmBeforeAutoTrade;
        // A null rebalance falls back to MONTHLY.
        this.rebalance = rebalance == null ? Rebalance.MONTHLY : rebalance;
        this.maxPositions = PortfolioPositionLimitPolicy.normalizeMaximum(maxPositions);
        this.maxPositionRatio = clamp(maxPositionRatio, 0.01, 1.0);
        this.minCashRatio = clamp(minCashRatio, 0.0, 0.95);
        this.sectors = sectors == null ? "" : sectors.trim();
        this.stopLossRate = clamp(stopLoss, 0.5, 50.0);
        this.takeProfit1 = clamp(takeProfit1, 0.5, 200.0);
        // Each take-profit level is raised to at least the one before it: inputs 10, 5, 30 become
        // 10, 10, 30.
        this.takeProfit2 = Math.max(this.takeProfit1, clamp(takeProfit2, 0.5, 200.0));
        this.takeProfit3 = Math.max(this.takeProfit2, clamp(takeProfit3, 0.5, 200.0));
        int rawSplit1 = clamp(split1, 1, 99);
        // The weights become percentages: 60 and 40 give 60, 1 and 1 give 50, and 1 and 99 give 1.
        // buySplit2 takes the remainder, so the pair always sums to 100.
        this.buySplit1 = Math.max(1, Math.round(rawSplit1 * 100f / (rawSplit1 + clamp(split2, 1, 99))));
        this.buySplit2 = 100 - this.buySplit1;
        this.maxDailyBuyRatio = clamp(maxDailyBuy, 0.01, 1.0);
        this.maxDailySellRatio = clamp(maxDailySell, 0.01, 1.0);
    }
    public static OperationSettings defaults() {
        // The values go through the constructor, so defaults are clamped like any other input.
        return new OperationSettings(true, true, Rebalance.MONTHLY, 10, 0.20,
                0.15, "", 8, 10, 20, 30,
                60, 40, 0.60, 0.20);
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
