/*
 * Static rules that sort ScanResult rows into candidates, recommendations and investment-grade
 * picks, plus two change-rate curves that weight or penalize entries. isCandidateEligible is the
 * shared gate. isRecommendable, isPullbackRecommendable and, through them, isInvestmentGrade all
 * call it first, so changing it moves every later tier. Change rates are percentages. Because
 * ENTRY_CHASE_RATE (5) is below OVERHEAT_RATE (8), the candidate gate rejects a row before it
 * would count as overheated.
 */
package com.jalrorio.mobile.model;

public final class RecommendationPolicy {
    public static final double ALPHA_MIN_SCORE = 70.0;
    public static final double ENTRY_CHASE_RATE = 5.0;

    public static final long MIN_CANDIDATE_MARKET_CAP_WON = 300_000_000_000L; // 3,000억원
    public static final double OVERHEAT_RATE = 8.0;

    private RecommendationPolicy() {
    }

    public static boolean isAlpha(ScanResult result) {
        // The bucket "알파 바이퍼" can qualify a row below ALPHA_MIN_SCORE, but the floor of 50 still
        // applies, and a change rate of 8 or more blocks either path.
        return result != null
                && ("알파 바이퍼".equals(result.bucket) || result.score >= ALPHA_MIN_SCORE)
                && result.score >= 50.0
                && !isOverheated(result.changeRate);
    }

    public static boolean isOverheated(double changeRate) {
        return changeRate >= OVERHEAT_RATE;
    }

    public static boolean isEntryChase(double changeRate) {
        return changeRate >= ENTRY_CHASE_RATE;
    }

    public static boolean hasEligibleMarketCap(long marketCapWon) {
        return marketCapWon >= MIN_CANDIDATE_MARKET_CAP_WON;
    }

    public static boolean isCandidateEligible(ScanResult result) {
        // Rejects a non-finite score or change rate, a market cap under
        // MIN_CANDIDATE_MARKET_CAP_WON, drops of 12% or worse, rises of 5% or more, and the
        // buckets "관찰" and "과열관찰". A null bucket passes these string checks.
        return result != null
                && result.price > 0
                && Double.isFinite(result.score)
                && Double.isFinite(result.changeRate)
                && hasEligibleMarketCap(result.marketCap)
                && result.changeRate > -12.0
                && !isEntryChase(result.changeRate)
                && !"관찰".equals(result.bucket)
                && !"과열관찰".equals(result.bucket);
    }

    public static boolean isRecommendable(ScanResult result) {
        if (!isCandidateEligible(result)) return false;
        // The "조정" bucket gets a lower floor, so a score of 40 passes there but fails under the 45
        // that applies to every other bucket.
        double minimumScore = "조정".equals(result.bucket) ? 35.0 : 45.0;
        return result.score >= minimumScore;
    }

    public static boolean isPullbackRecommendable(ScanResult result) {
        // Accepts lower scores than isRecommendable, but only for drops below -3% and above -12%,
        // since the candidate gate excludes -12% and worse.
        return isCandidateEligible(result) && result.changeRate < -3.0 && result.score >= 35.0;
    }

    /**
     * Piecewise-linear entry weight by daily change rate: highest around a small gain,
     * falling toward 0 for deep drops and for overheated rises.
     */
    public static double entryMomentumFactor(double changeRate) {
        if (changeRate <= -10.0) return 0.0;
        // Each band starts where the previous one ends, so the curve is continuous. For example,
        // -6.5 gives 0.35 × 3.5/7 = 0.175, and exactly -3 falls into the next band and gives 0.35.
        if (changeRate < -3.0) return 0.35 * ((changeRate + 10.0) / 7.0);
        if (changeRate < 0.0) return 0.35 + 0.20 * ((changeRate + 3.0) / 3.0);
        // The peak is 0.95 at exactly +2%. For example, +1 gives 0.55 + 0.20 = 0.75.
        if (changeRate <= 2.0) return 0.55 + 0.40 * (changeRate / 2.0);
        if (changeRate <= 4.0) return 0.95 - 0.15 * ((changeRate - 2.0) / 2.0);
        if (changeRate <= 6.0) return 0.80 - 0.40 * ((changeRate - 4.0) / 2.0);
        if (changeRate < OVERHEAT_RATE) {
            return Math.max(0.05, 0.40 - 0.15 * (changeRate - 6.0));
        }
        // At 8% the weight is 0.10 and it reaches 0 at 9%. From there through 12% the clamp holds
        // it at 0.
        if (changeRate <= 12.0) return Math.max(0.0, 0.10 - 0.10 * (changeRate - OVERHEAT_RATE));
        return 0.0;
    }

    public static double upsideChasePenalty(double changeRate) {
        // Below 5% there is no penalty. From 5% the penalty starts at 12 and grows by 3 per point,
        // capped at 40. So 7% gives 18, and anything from about 14.33% up gives 40.
        if (!isEntryChase(changeRate)) return 0.0;
        return 12.0 + Math.min(28.0, (changeRate - ENTRY_CHASE_RATE) * 3.0);
    }

    public static boolean isInvestmentGrade(ScanResult result, double riskAdjustedScore,
                                            double upsidePenalty) {
        // Both recommendation paths go through isCandidateEligible, so a null result returns false
        // here before tradingValue is read.
        boolean eligible = isRecommendable(result) || isPullbackRecommendable(result);
        if (!eligible || !Double.isFinite(riskAdjustedScore)
                || !Double.isFinite(upsidePenalty)
                || result.tradingValue <= 0) {
            return false;
        }
        // With upsidePenalty 0, a score of 75 and a change rate of +1% pass through the second
        // branch even when riskAdjustedScore is below 45.
        return riskAdjustedScore >= 45.0
                || (result.score >= ALPHA_MIN_SCORE && result.changeRate > upsidePenalty);
    }
}
