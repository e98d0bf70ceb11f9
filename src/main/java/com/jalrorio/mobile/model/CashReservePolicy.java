/*
 * The reserve is a share of the investment budget, with the ratio clamped to 0–0.95 and a negative
 * budget treated as zero. Deployable cash and shortfall are the two non-negative sides of
 * available cash minus that reserve.
 */
package com.jalrorio.mobile.model;

/** Pure cash reserve arithmetic. */
public final class CashReservePolicy {
    private CashReservePolicy() {}

    public static long requiredCash(long investmentBudget, double cashReserveRatio) {
        // Example: budget 1,000,000 with ratio 0.2 requires 200,000; a ratio of 1.5 is cut to
        // 0.95.
        double ratio = Math.max(0.0, Math.min(0.95, cashReserveRatio));
        return Math.max(0L, Math.round(Math.max(0L, investmentBudget) * ratio));
    }

    public static long deployableCash(long availableCash, long investmentBudget,
                                      double cashReserveRatio) {
        return Math.max(0L, Math.max(0L, availableCash)
                - requiredCash(investmentBudget, cashReserveRatio));
    }

    /** Zero means the available cash covers the required reserve. */
    public static long shortfall(long availableCash, long investmentBudget,
                                 double cashReserveRatio) {
        return Math.max(0L, requiredCash(investmentBudget, cashReserveRatio)
                - Math.max(0L, availableCash));
    }
}
