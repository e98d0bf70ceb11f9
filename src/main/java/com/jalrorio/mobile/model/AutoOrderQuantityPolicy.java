package com.jalrorio.mobile.model;

/** Shared quantity rules for automated orders, including split buys. */
public final class AutoOrderQuantityPolicy {
    public static final long MIN_AUTO_BUY_QUANTITY = 2;

    private AutoOrderQuantityPolicy() { }

    public static boolean allowedAutoBuy(long quantity) {
        return quantity >= MIN_AUTO_BUY_QUANTITY;
    }

    public static boolean allowedAutoSell(long quantity, long heldQuantity) {
        // Selling fewer than two shares is allowed only when it closes the whole position.
        return quantity > 0 && heldQuantity > 0
                && (quantity >= MIN_AUTO_BUY_QUANTITY || quantity == heldQuantity);
    }

    /**
     * True only when both slices can respect the same two-share minimum.
     */
    public static boolean canSplitBuy(long totalQuantity, int firstPercent, int secondTranches) {
        if (totalQuantity < MIN_AUTO_BUY_QUANTITY * 2 || secondTranches <= 0) return false;
        // Integer division rounds down. For example, 5 shares at 50% gives 2 now and 3 later,
        // which is allowed. 4 shares at 30% gives 1, which is refused.
        long immediateQuantity = totalQuantity * Math.max(0, firstPercent) / 100;
        return immediateQuantity >= MIN_AUTO_BUY_QUANTITY
                && totalQuantity - immediateQuantity >= MIN_AUTO_BUY_QUANTITY;
    }
}
