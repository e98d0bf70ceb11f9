/*
 * Immutable holder of cash buying power figures that clamps any negative amount, quantity or
 * reference price to zero; brokerVerified is stored as given.
 */
package com.jalrorio.mobile.model;

public final class CashBuyingPower {
    public final long cashAmount;
    public final long quantity;
    public final long referencePrice;
    public final boolean brokerVerified;

    public CashBuyingPower(long cashAmount, long quantity, long referencePrice,
                           boolean brokerVerified) {
        this.cashAmount = Math.max(0L, cashAmount); this.quantity = Math.max(0L, quantity);
        this.referencePrice = Math.max(0L, referencePrice); this.brokerVerified = brokerVerified;
    }
}
