/*
 * Computes shadow comparisons for entries, position sizing and exits. Each Risk is built with
 * liveApproval set to false. entry first runs the common checks through
 * PerformanceTradingPolicy.entryBlock and evaluates breakout and pullback signals only when
 * nothing blocks. riskQuantity and exitReview validate optional settings in two steps. If any
 * setting is missing they report "INPUTS_UNSET" (as a Risk status for riskQuantity). If a present
 * value is out of range they return null.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import app.scoring.TechnicalSnapshot;

/** Shadow-only comparisons of entry, risk and exit policies; results never grant live approval. */
public final class ShadowPolicyReview {
    public static final String VERSION = "entry-risk-shadow-v1";

    private ShadowPolicyReview() {
    }

    public static final class Entry {
        public final boolean atrLimit;
        public final boolean breakout;
        public final boolean pullbackRecovery;
        /**
         * Non-empty when the common entry checks blocked the trade, in which case all three
         * signals are false.
         */
        public final String commonBlock;

        public Entry(boolean atrLimit, boolean breakout, boolean pullbackRecovery, String commonBlock) {
            this.atrLimit = atrLimit;
            this.breakout = breakout;
            this.pullbackRecovery = pullbackRecovery;
            this.commonBlock = commonBlock;
        }
    }

    public static Entry entry(TechnicalSnapshot technical, String ticker, long currentPrice,
                              long perMinuteLimit, long previousPrice, long stateWindowMs) {
        String common = PerformanceTradingPolicy.entryBlock(technical, ticker, currentPrice,
                perMinuteLimit, stateWindowMs, false);
        // A block ends the evaluation here, so the ATR-limit, breakout and pullback flags are
        // computed only for unblocked entries.
        if (!common.isEmpty()) return new Entry(false, false, false, common);
        // perMinuteLimit acts as a price ceiling here: a current price at or below it sets
        // atrLimit.
        boolean atrLimit = currentPrice <= perMinuteLimit;
        // Breakout: the previous price was below the reference high and the current price reached it.
        boolean breakout = previousPrice > 0L
                && previousPrice < technical.recentHigh20 && currentPrice >= technical.recentHigh20;
        // Recovery: the previous price was within the limit and the current price rose above it.
        boolean pullback = previousPrice > 0L && previousPrice <= perMinuteLimit
                && currentPrice > previousPrice;
        return new Entry(atrLimit, breakout, pullback, "");
    }

    public static final class Risk {
        public final boolean liveApproval;
        /**
         * Null when the sizing inputs are unset. Otherwise it is the smallest of the risk-based,
         * exposure-based and cash-based share counts.
         */
        public final Long quantity;
        public final String status;

        public Risk(Long quantity, String status) {
            // Set to false whatever the inputs are.
            this.liveApproval = false;
            this.quantity = quantity;
            this.status = status;
        }
    }

    public static Risk riskQuantity(long investableEquity, long cashBalance, long entryPrice,
                                    long atrStop, long currentExposureValue,
                                    Double riskPercent, Double maxExposurePct,
                                    Long minRiskWonPerShare) {
        // Missing settings are reported as a status rather than as null.
        if (riskPercent == null || maxExposurePct == null || minRiskWonPerShare == null) {
            return new Risk(null, "INPUTS_UNSET");
        }
        if (!Double.isFinite(riskPercent) || !Double.isFinite(maxExposurePct)
                || riskPercent <= 0.0 || riskPercent > 100.0
                || maxExposurePct <= 0.0 || maxExposurePct > 100.0
                || investableEquity <= 0L || cashBalance < 0L || entryPrice <= 0L
                || atrStop <= 0L || atrStop >= entryPrice || currentExposureValue < 0L
                || minRiskWonPerShare < 0L) {
            // Out-of-range inputs return null instead of a Risk, so callers face three outcomes:
            // null, "INPUTS_UNSET" and "SHADOW_ONLY". The stop must lie strictly between 0 and the
            // entry price.
            cs.v("Invalid risk comparison inputs");
            return null;
        }
        // minRiskWonPerShare sets a floor on per-share risk, so a stop very close to the entry
        // price cannot inflate the share count.
        double riskPerShare = Math.max(entryPrice - atrStop, minRiskWonPerShare);
        // For example, equity of 10,000,000 at 1% risk is 100,000 won. An entry of 10,000 with a
        // stop of 9,500 risks 500 per share, giving 200 shares.
        long riskQuantity = (long) Math.floor(investableEquity * (riskPercent / 100.0) / riskPerShare);
        double targetExposure = investableEquity * (maxExposurePct / 100.0);
        // This is the room left under the exposure cap, never negative. With a cap of 20% of
        // 10,000,000 and 1,500,000 already held, 500,000 / 10,000 allows 50 shares.
        long exposureQuantity = (long) Math.floor(
                Math.max(0.0, targetExposure - currentExposureValue) / entryPrice);
        // Integer division rounds down like the other two counts. With the example numbers and
        // 300,000 in cash, the minimum is 30 shares.
        long availableCashQuantity = cashBalance / entryPrice;
        return new Risk(Math.min(riskQuantity, Math.min(exposureQuantity, availableCashQuantity)),
                "SHADOW_ONLY");
    }

    public static String exitReview(Boolean thesisBroken, Integer holdingDays,
                                    Integer stagnantDays, Integer maxHoldingDays,
                                    Integer maxStagnantDays, Double expectedAdvantagePct,
                                    Double replacementCostPct, Boolean lossReplacementAllowed,
                                    double unrealizedPnlPct) {
        if (thesisBroken == null || holdingDays == null || stagnantDays == null
                || maxHoldingDays == null || maxStagnantDays == null || expectedAdvantagePct == null
                || replacementCostPct == null || lossReplacementAllowed == null) {
            return "INPUTS_UNSET";
        }
        // Negative day counts, non-positive maximums, non-finite percentages or a negative
        // replacement cost return null after cs.v is called. A negative expectedAdvantagePct is
        // allowed.
        if (holdingDays < 0 || stagnantDays < 0 || maxHoldingDays <= 0 || maxStagnantDays <= 0
                || !Double.isFinite(expectedAdvantagePct) || !Double.isFinite(replacementCostPct)
                || !Double.isFinite(unrealizedPnlPct) || replacementCostPct < 0.0) {
            cs.v("Invalid exit comparison inputs");
            return null;
        }
        // Checks run in priority order. A loss without permission, or an advantage below cost,
        // returns before the thesis or limits are examined. A flat 0% return counts as a loss
        // here.
        if (unrealizedPnlPct <= 0.0 && !lossReplacementAllowed) return "LOSS_REPLACEMENT_NOT_ALLOWED";
        if (expectedAdvantagePct < replacementCostPct) return "NO_NET_ADVANTAGE";
        if (thesisBroken) return "REVIEW_THESIS_BROKEN";
        // Limits trigger at equality. For example, 10 holding days with a maximum of 10 returns
        // "REVIEW_HOLDING_LIMIT".
        if (holdingDays >= maxHoldingDays) return "REVIEW_HOLDING_LIMIT";
        if (stagnantDays >= maxStagnantDays) return "REVIEW_STAGNATION";
        return "HOLD";
    }
}
