/*
 * An immutable holding whose full constructor fills in missing cost data. The shorter constructors
 * chain to it and pass zero for the omitted average price, purchase amount and day range. It
 * derives purchase amount and average price from each other, or from market value minus profit,
 * and puts the day high and low in order.
 */
package com.jalrorio.mobile.model;

/**
 * Immutable model for one account holding. returnRate is a percentage.
 */
public final class Position {
    public final String ticker;
    public final String name;
    public final long quantity;
    public final long currentPrice;
    public final long marketValue;
    public final long profitLoss;
    public final double returnRate;
    /**
     * Zero means unavailable.
     */
    public final long averagePrice;            // cost basis per share
    public final long purchaseAmount;          // total cost
    public final long todayHighPrice;          // 당일고가, 0=미확인
    public final long todayLowPrice;           // 당일저가, 0=미확인

    /**
     * Both cost fields are passed as zero here, so the full constructor derives them from market
     * value and profit.
     */
    public Position(String ticker, String name, long quantity,
                    long currentPrice, long marketValue,
                    long profitLoss, double returnRate) {
        this(ticker, name, quantity, currentPrice, marketValue,
                profitLoss, returnRate, 0L, 0L);
    }

    public Position(String ticker, String name, long quantity,
                    long currentPrice, long marketValue,
                    long profitLoss, double returnRate,
                    long averagePrice, long purchaseAmount) {
        this(ticker, name, quantity, currentPrice, marketValue,
                profitLoss, returnRate, averagePrice, purchaseAmount, 0L, 0L);
    }

    public Position(String ticker, String name, long quantity,
                    long currentPrice, long marketValue,
                    long profitLoss, double returnRate,
                    long averagePrice, long purchaseAmount,
                    long todayHighPrice, long todayLowPrice) {
        this.ticker = ticker;
        this.name = name;
        this.quantity = quantity;
        this.currentPrice = currentPrice;
        this.marketValue = marketValue;
        this.profitLoss = profitLoss;
        this.returnRate = returnRate;
        // Negative cost inputs are treated the same as missing ones.
        long safePurchaseAmount = Math.max(0L, purchaseAmount);
        long safeAveragePrice = Math.max(0L, averagePrice);
        // Example: an average price of 5,000 with no purchase amount and 10 shares gives 50,000.
        if (safePurchaseAmount <= 0L && safeAveragePrice > 0L && quantity > 0L) {
            safePurchaseAmount = safeAveragePrice * quantity;
        }
        if (safePurchaseAmount <= 0L) {
            // Fall back to market value minus unrealized P/L as the cost basis.
            safePurchaseAmount = Math.max(0L, marketValue - profitLoss);
        }
        // Example of the fallback: a market value of 60,000 and a profit of 10,000 give 50,000. A
        // profit larger than the value floors the amount at 0.
        this.purchaseAmount = safePurchaseAmount;
        if (safeAveragePrice <= 0L && quantity > 0L) {
            // Example: 50,000 / 3 rounds to 16,667. With zero quantity the average stays 0, which
            // means unavailable.
            safeAveragePrice = Math.max(0L, Math.round((double) safePurchaseAmount / quantity));
        }
        this.averagePrice = safeAveragePrice;
        // A bound that is zero is unknown and is left as it is, so a swap happens only when both
        // bounds are known.
        long safeHigh  = Math.max(0L, todayHighPrice);
        long safeLow   = Math.max(0L, todayLowPrice);
        // Defend against malformed feeds where aggregate low exceeds high.
        if (safeHigh > 0L && safeLow > 0L && safeLow > safeHigh) {
            long swap = safeHigh; safeHigh = safeLow; safeLow = swap;
        }
        this.todayHighPrice = safeHigh;
        this.todayLowPrice  = safeLow;
    }
}
