/*
 * Applies research-stage trading rules. entry turns a technical snapshot and horizon bucket into a
 * method with either a block code or a trigger and limit on the tick grid. exit and rotation each
 * return the code of the first condition that holds, and stopRate adjusts a protected stop when
 * the trend is confirmed. Returns are compared in percent against ROUND_TRIP_COST_PCT, and each
 * entry's JSON records the revision and LIVE_APPROVED.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import app.scoring.TechnicalSnapshot;

import org.json.JSONObject;

/** 세부 규칙 개정과 실거래 승인 상태를 분리해 두는 전략 연구 정책. */
public final class StrategyResearchPolicy {
    public static final String REVISION = "strategy-research-v1";
    public static final boolean LIVE_APPROVED = false;
    public static final double ROUND_TRIP_COST_PCT = 0.41;

    public static final class Entry {
        public final String method;
        public final long trigger;
        public final long limit;
        public final String block;

        public Entry(String method, long trigger, long limit, String block) {
            this.method = method;
            this.trigger = trigger;
            this.limit = limit;
            this.block = block;
        }

        /**
         * An entry is usable only with no block code and a positive limit; pullback entries keep
         * trigger 0 and still qualify.
         */
        public boolean ready() { return block.isEmpty() && limit > 0L; }

        public JSONObject json() {
            try {
                return new JSONObject()
                        .put("revision", REVISION)
                        .put("method", method)
                        .put("trigger", trigger)
                        .put("limit", limit)
                        .put("block", block)
                        .put("live_approved", LIVE_APPROVED);
            } catch (Exception error) {
                cs.throwRuntime(error);
                return null;
            }
        }
    }

    private StrategyResearchPolicy() {}

    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }

    private static long ceilTick(double value) {
        // Rounds up to the tick and never goes below 1: 1234.2 with a tick of 10 becomes 1235,
        // then 1240.
        long safe = Math.max(1L, (long) Math.ceil(value));
        long tick = EntryPricePolicy.tickSize(safe);
        return (safe + tick - 1L) / tick * tick;
    }

    private static long floorTick(double value) {
        long safe = Math.max(1L, (long) Math.floor(value));
        long tick = EntryPricePolicy.tickSize(safe);
        // A value below one tick still yields one tick, never 0.
        return Math.max(tick, safe / tick * tick);
    }

    private static Entry blocked(String method, String block) {
        return new Entry(method, 0L, 0L, block);
    }

    public static Entry entry(TechnicalSnapshot s, String bucket) {
        String safe = HorizonTradingPolicy.normalizeBucket(bucket);
        String method = "단기".equals(safe) ? "BREAKOUT"
                : "장기".equals(safe) ? "LONG_PULLBACK"
                : "알파 바이퍼".equals(safe) ? "RECOVERY" : "TREND_PULLBACK";
        // Checks run in order, so the first failed group names the block: factors first, then
        // overheat or volume, then the method's own confirmation.
        if (s == null || !s.isReady() || !s.hasValidPriceLevels()
                || !finite(s.rsi, s.volumeSpikeRatio, s.technicalAntiChasePenalty,
                s.rise5d, s.rise20d, s.trendScore)) return blocked(method, "INVALID_FACTORS");
        if (s.rsi > 78.0 || s.technicalAntiChasePenalty < 0.0 || s.volumeSpikeRatio <= 0.0) {
            return blocked(method, "OVERHEAT_OR_VOLUME");
        }
        if ("BREAKOUT".equals(method)) {
            if (s.trendScore < 55.0 || s.volumeSpikeRatio < 1.20 || s.rsi > 72.0) {
                return blocked(method, "BREAKOUT_CONFIRMATION");
            }
            // Adding 1 keeps the trigger strictly above the 20-day high, and the limit allows a
            // quarter ATR of chase.
            long trigger = ceilTick(s.recentHigh20 + 1.0);
            return new Entry(method, trigger,
                    floorTick(trigger + s.atrValue * 0.25), "");
        }
        if ("RECOVERY".equals(method)) {
            if (s.candleCount < 70 || s.rise5d >= 0.0 || s.rsi < 35.0 || s.rsi > 60.0
                    || s.trendScore < 45.0) {
                return blocked(method, "RECOVERY_CONFIRMATION");
            }
            long trigger = ceilTick(Math.max(s.lastClose + s.atrValue * 0.25, s.movingAverage20));
            return new Entry(method, trigger,
                    floorTick(trigger + s.atrValue * 0.25), "");
        }
        if (!PerformanceTradingPolicy.trendIntact(s, safe)) return blocked(method, "TREND_BROKEN");
        boolean longHorizon = "장기".equals(safe);
        // The pullback depth is 0.75 ATR for 장기 and 0.5 ATR otherwise, so a close of 10000 with an
        // ATR of 400 gives 9700 for 장기 before flooring.
        long pull = floorTick(s.lastClose - s.atrValue * (longHorizon ? 0.75 : 0.50));
        // The pullback price must hold at or above the 20-day average and above the 20-day low.
        if (pull < s.movingAverage20 || pull <= s.recentLow20) {
            return blocked(method, "NO_PULLBACK_SUPPORT");
        }
        return new Entry(method, 0L, pull, "");
    }

    public static String exit(HorizonTradingPolicy policy, double rate, double peak,
                              int bearish, int held) {
        if (!finite(rate, peak) || held < 0) return "INVALID_EVIDENCE";
        if (rate <= -policy.hardStopLossRate) return "HARD_STOP";
        // When the policy requires confirmation, the normal stop needs two bearish signals; the
        // hard stop above needs none.
        if (rate <= -policy.stopLossRate
                && (!policy.confirmationRequiredForNormalStop || bearish >= 2)) {
            return "CONFIRMED_STOP";
        }
        double activation = PerformanceTradingPolicy.activation(policy);
        // A peak of 8 with a giveback of 3 puts the floor at 5, so once the peak has reached
        // activation, a rate of 5 or less exits. The floor never drops below the round-trip cost.
        double protectedFloor = Math.max(ROUND_TRIP_COST_PCT,
                peak - PerformanceTradingPolicy.giveback(policy));
        if (peak >= activation && rate <= protectedFloor) return "PROFIT_PROTECTION";
        if (rate >= policy.takeProfit1) return "TAKE_PROFIT_1";
        // A time exit needs all three conditions: the holding limit reached, a return under the
        // cost and two bearish signals.
        if (held >= policy.maximumHoldingDays && rate < ROUND_TRIP_COST_PCT && bearish >= 2) {
            return "TIME_AND_TREND_EXIT";
        }
        return "HOLD";
    }

    public static String rotation(HorizonTradingPolicy policy, int held, int trendDays,
                                  double current, double candidate, boolean candidateReady,
                                  boolean executable) {
        // The first unmet gate names the result, and the candidate's score must lead by at least
        // 10 points.
        if (held < policy.minimumHoldingDays) return "MINIMUM_HOLD";
        if (trendDays < 2) return "DAILY_TREND_CONFIRMATION";
        if (!finite(current, candidate) || candidate - current < 10.0) {
            return "SCORE_ADVANTAGE";
        }
        if (!candidateReady || !executable) return "REPLACEMENT_NOT_EXECUTABLE";
        return "REVIEW_REPLACE";
    }

    public static double stopRate(HorizonTradingPolicy policy, double rate,
                                  int bearish, int held, int trendDays) {
        double protectedRate = PerformanceTradingPolicy.protectedStop(policy, rate, bearish, held);
        if (trendDays < 2 || bearish != 0) return protectedRate;
        // A stop loss of 3, a hard stop of 6 and one day held give 5, so the stop is no lower than
        // -5. Without a confirmed trend, or with any bearish signal, the protected stop stands.
        double confirmation = Math.min(policy.hardStopLossRate,
                policy.stopLossRate + (held > 0 ? 2.0 : 0.0));
        return Math.max(protectedRate, -confirmation);
    }
}
