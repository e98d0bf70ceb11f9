/*
 * Immutable account summary. The constructor clamps negative money fields to zero and derives the
 * total value and return rate itself rather than trusting the caller.
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountSnapshot {
    public final long cash;
    public final long totalValue;
    public final long brokerReportedTotalValue;
    public final long evaluationAmount;
    public final long purchaseAmount;
    public final long profitLoss;
    public final double returnRate;
    public final long updatedAt;
    public final List<Position> positions;

    /** The returnRate argument is ignored; the rate is derived from profitLoss and purchaseAmount. */
    public AccountSnapshot(long cash, long brokerReportedTotalValue, long purchaseAmount, long evaluationAmount,
                           long profitLoss, double returnRate, long updatedAt,
                           List<Position> positions) {
        this.cash = Math.max(0L, cash);
        this.brokerReportedTotalValue = Math.max(0L, brokerReportedTotalValue);
        this.evaluationAmount = Math.max(0L, evaluationAmount);
        // Cash plus evaluation saturates at Long.MAX_VALUE instead of wrapping;
        // brokerReportedTotalValue is kept separately and is not part of the sum.
        this.totalValue = this.cash <= Long.MAX_VALUE - this.evaluationAmount
                ? this.cash + this.evaluationAmount : Long.MAX_VALUE;
        this.purchaseAmount = Math.max(0L, purchaseAmount);
        this.profitLoss = profitLoss;
        // profitLoss stays signed, so -50,000 on a 1,000,000 purchase gives -5.0, and a zero
        // purchase gives 0.
        this.returnRate = this.purchaseAmount <= 0L ? 0 : profitLoss * 100.0 / this.purchaseAmount;
        this.updatedAt = updatedAt;
        // Positions are copied into an unmodifiable list, so later changes to the caller's list
        // are not seen; a null list throws.
        this.positions = Collections.unmodifiableList(new ArrayList<>(positions));
    }

    public static AccountSnapshot empty() {
        return new AccountSnapshot(0, 0, 0, 0, 0, 0, 0, Collections.emptyList());
    }
}
