package com.jalrorio.mobile.model;

/**
 * Pure safety decisions for automated trading.
 */
public final class AutoTradeSafetyPolicy {
    public static final double EMERGENCY_SAME_DAY_EXIT_RATE = -6.0;

    private AutoTradeSafetyPolicy() { }

    public static boolean allowsAutomatedOrders(boolean enabled, boolean manualHalt) {
        return enabled && !manualHalt;
    }

    /**
     * Blocks selling a position bought today unless its return has fallen to
     * the emergency exit rate.
     */
    public static boolean blocksSameDaySell(boolean enabled, String action,
                                            boolean boughtToday, double returnRate) {
        // The action must equal "매도" exactly; every other action is never blocked.
        return enabled && "매도".equals(action) && boughtToday
                && !isEmergencySameDayExit(returnRate);
    }

    public static boolean isEmergencySameDayExit(double returnRate) {
        // The bound is inclusive, so exactly -6.0 allows the exit.
        return returnRate <= EMERGENCY_SAME_DAY_EXIT_RATE;
    }

    public static boolean blocksSameDaySell(boolean enabled, String action, boolean boughtToday) {
        // A return of 0 never reaches the emergency rate, so same-day sells are always blocked
        // while enabled.
        return blocksSameDaySell(enabled, action, boughtToday, 0);
    }

    /**
     * Caps a planned buy by a quantity limit and the available cash; returns 0
     * when the resulting order is below the minimum order amount.
     */
    public static long cashEligibleBuyQuantity(long desired, long price, long availableCash,
                                               long commissionFree, long minimumOrderAmount) {
        if (desired <= 0 || price <= 0 || availableCash <= 0 || commissionFree <= 0) return 0;
        // Division rounds down. For example, 100,000 cash at a price of 30,000 affords 3.
        long affordable = availableCash / price;
        long quantity = Math.min(desired, Math.min(commissionFree, affordable));
        // The minimum applies to price times quantity, and a negative minimum counts as 0.
        if (quantity <= 0 || price * quantity < Math.max(0, minimumOrderAmount)) return 0;
        return quantity;
    }
}
