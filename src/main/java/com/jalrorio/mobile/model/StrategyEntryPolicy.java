/*
 * Fixes buy trigger and limit prices on the EntryPricePolicy tick grid. plan uses a pullback price
 * for second-stage orders and the 장기 bucket, a breakout from the 20-day high for 단기 and 알파 바이퍼,
 * and otherwise a continuation from the higher of close and 20-day average. priceBlock checks a
 * current price against that plan, and an empty string means entry may go ahead.
 */
package com.jalrorio.mobile.model;

import app.scoring.TechnicalSnapshot;

/** 전략별 고정 trigger·limit을 계산하는 진입 가격 정책. */
public final class StrategyEntryPolicy {
    public static final String REVISION = "strategy-entry-v1";
    public static final String PULLBACK = "PULLBACK";
    public static final String BREAKOUT = "BREAKOUT";
    public static final String CONTINUATION = "CONTINUATION";

    public static final class Entry {
        public final String method;
        public final long trigger;
        public final long limit;

        public Entry(String method, long trigger, long limit) {
            this.method = method;
            this.trigger = trigger;
            this.limit = limit;
        }
    }

    private StrategyEntryPolicy() {}

    public static long floorTick(double value) {
        // Non-finite, non-positive or oversized values give 0, and a zero limit makes priceBlock
        // ask for a price check.
        if (!Double.isFinite(value) || value <= 0.0 || value > 4.611686018427388E18) return 0L;
        long price = (long) Math.floor(value);
        long tick = EntryPricePolicy.tickSize(price);
        return price / tick * tick;
    }

    private static long ceilTick(double value) {
        long floor = floorTick(value);
        // Values already on the grid stay as they are; others gain one tick over the floored
        // price.
        if (floor <= 0L || floor >= value) return floor;
        return floor + EntryPricePolicy.tickSize(floor);
    }

    public static Entry plan(String bucket, int orderStage, long stored,
                             double reference, TechnicalSnapshot technical) {
        if (stored <= 0L || !Double.isFinite(reference) || reference <= 0.0
                || technical == null || !technical.hasValidPriceLevels()) {
            return new Entry(PULLBACK, 0L, 0L);
        }
        String safeBucket = HorizonTradingPolicy.normalizeBucket(bucket);
        if (orderStage == 2 || "장기".equals(safeBucket)) {
            long pull = orderStage == 2
                    ? EntryPricePolicy.secondBuyPrice(stored, reference)
                    : EntryPricePolicy.firstBuyPrice(stored, reference);
            return new Entry(PULLBACK, pull, pull);
        }
        boolean breakout = "단기".equals(safeBucket)
                || "알파 바이퍼".equals(safeBucket);
        double base = breakout
                ? technical.recentHigh20
                : Math.max(technical.lastClose, technical.movingAverage20);
        long trigger = ceilTick(base);
        // A trigger of 10000 and a reference of 1000 give min(250, 100) = 100 of chase room, so
        // the cap is 10100 before flooring.
        double cap = trigger + Math.min(reference * 0.25, trigger * 0.01);
        long limit = floorTick(cap);
        // Flooring can undercut the trigger, so the limit is never below the trigger.
        return new Entry(breakout ? BREAKOUT : CONTINUATION, trigger, Math.max(trigger, limit));
    }

    public static String priceBlock(Entry entry, long current) {
        if (entry == null || entry.limit <= 0L || current <= 0L) {
            return "진입 검토 · 가격 기준 확인 필요";
        }
        if (PULLBACK.equals(entry.method)) {
            // Pullback plans only wait for the price to fall to the limit.
            return current <= entry.limit
                    ? ""
                    : "진입 검토 · 고정 눌림 매수가 도달 대기";
        }
        if (current < entry.trigger) {
            return "진입 검토 · 고정 추세·돌파 기준 도달 대기";
        }
        return current <= entry.limit
                ? ""
                : "진입 검토 · 고정 추격 상한 초과 · 대안 종목 재평가";
    }
}
