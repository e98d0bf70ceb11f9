/*
 * Sizes a whole-share buy from cash, a weight and the amounts already committed, and sums reserved
 * buy amounts.
 */
package com.jalrorio.mobile.model;

import java.util.Map;

/** 정수 주식 수량과 실제 사용 가능한 예산을 계산하는 순수 정책. */
public final class TargetBuyPolicy {
    private TargetBuyPolicy() {
    }

    public static long quantity(long cap, long orderPrice, long cash, double weight,
                                long locked, long reservedBuyAmount) {
        if (cap <= 0L || orderPrice <= 0L || cash <= 0L || weight <= 0.0 || weight > 1.0
                || !Double.isFinite(weight)) {
            return 0L;
        }
        // Cash times weight, minus locked and reserved amounts (negatives count as 0), is divided
        // by the price and floored, then capped. Cash 1000000, weight 0.3, locked 50000, reserved
        // 20000 and price 7000 give 32 shares, or the cap if that is smaller.
        double gross = Math.floor((double) cash * weight);
        double available = gross - Math.max(0L, locked) - Math.max(0L, reservedBuyAmount);
        long affordable = (long) Math.max(0.0, Math.floor(available / orderPrice));
        return Math.min(cap, affordable);
    }


    /**
     * 양수 금액만 합산하며, 합계가 64비트 한계를 넘으면 Long.MAX_VALUE로 절단한다.
     */
    public static long reservedAmount(Map<String, Long> amounts) {
        long total = 0L;
        for (Long value : amounts.values()) {
            if (value == null || value <= 0L) continue;
            if (Long.MAX_VALUE - total < value) return Long.MAX_VALUE;
            total += value;
        }
        return total;
    }
}
