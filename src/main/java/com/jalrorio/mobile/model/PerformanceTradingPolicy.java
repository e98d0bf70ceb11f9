/*
 * Sets the rules for performance-based trading. It derives a trailing profit stop from a horizon
 * policy's first take-profit level, checks trend per strategy bucket on a technical snapshot, and
 * gates new entries and rotation of a holding into another stock. Each gate returns an empty
 * string when the action may go ahead; otherwise it returns the first failing reason as a display
 * message. entryBlock uses trendIntact and entryPlanBlock. rotationBlock runs trendKnown before
 * trendIntact, so missing data and a weak trend give different messages.
 */
package com.jalrorio.mobile.model;

import app.scoring.TechnicalSnapshot;
import app.util4.AppUtils;

public final class PerformanceTradingPolicy {
    public static final String REVISION = "performance-review-v4-profit-exits";
    public static final double ROTATION_ADVANTAGE = 10.0;

    private PerformanceTradingPolicy() {
    }

    /**
     * The trailing stop starts at half of takeProfit1, in the same units, and giveback is half of
     * that again. For example, takeProfit1 of 10 gives activation 5 and giveback 2.5.
     */
    public static double activation(HorizonTradingPolicy policy) {
        return policy.takeProfit1 / 2.0;
    }

    public static double giveback(HorizonTradingPolicy policy) {
        return activation(policy) / 2.0;
    }

    /**
     * Applies only when all three hold: riskCommon is on, generation is off and the mode is AI.
     */
    public static boolean enabled(boolean riskCommon, boolean generationEnabled, OperationMode mode) {
        return riskCommon && !generationEnabled && mode == OperationMode.AI;
    }

    /**
     * high is the best level reached. Below activation, or when high is not finite, the statutory
     * stop is kept. Above it the stop trails at high minus giveback but never drops below the
     * statutory stop. With takeProfit1 10 and high 8, the stop is max(statutory, 5.5).
     */
    public static double protectedStop(HorizonTradingPolicy policy, double high, double statutoryStop) {
        if (!Double.isFinite(high) || high < activation(policy)) return statutoryStop;
        return Math.max(statutoryStop, high - giveback(policy));
    }

    private static boolean finiteAtLeast(double value, double minimum) {
        return Double.isFinite(value) && value >= minimum;
    }

    /**
     * Each bucket needs enough candles, a finite score of at least 50 and a non-negative rise.
     * "장기" uses the long score, the 120-day rise and 241 candles. "알파 바이퍼" uses the alpha score
     * with 70 candles, "단기" the base score with 25, and any other bucket 61.
     */
    public static boolean trendIntact(TechnicalSnapshot snapshot, String bucket) {
        if (!trendKnown(snapshot, bucket)) return false;
        String normalized = HorizonTradingPolicy.normalizeBucket(bucket);
        if ("장기".equals(normalized)) {
            return snapshot.candleCount >= 241
                    && finiteAtLeast(snapshot.longTrendScore, 50.0)
                    && Double.isFinite(snapshot.rise120d) && snapshot.rise120d >= 0.0;
        }
        if ("알파 바이퍼".equals(normalized)) {
            return snapshot.candleCount >= 70
                    && finiteAtLeast(snapshot.alphaTrendScore, 50.0)
                    && Double.isFinite(snapshot.rise20d) && snapshot.rise20d >= 0.0;
        }
        int requiredCandles = "단기".equals(normalized) ? 25 : 61;
        return snapshot.candleCount >= requiredCandles
                && finiteAtLeast(snapshot.trendScore, 50.0)
                && Double.isFinite(snapshot.rise20d) && snapshot.rise20d >= 0.0;
    }

    /**
     * Has the same candle and field requirements as trendIntact but checks only that the values
     * are finite. A false here means missing data, not a weak trend.
     */
    public static boolean trendKnown(TechnicalSnapshot snapshot, String bucket) {
        if (snapshot == null || !snapshot.isReady()) return false;
        String normalized = HorizonTradingPolicy.normalizeBucket(bucket);
        if ("장기".equals(normalized)) {
            return snapshot.candleCount >= 241
                    && Double.isFinite(snapshot.longTrendScore)
                    && Double.isFinite(snapshot.rise120d);
        }
        if ("알파 바이퍼".equals(normalized)) {
            return snapshot.candleCount >= 70
                    && Double.isFinite(snapshot.alphaTrendScore)
                    && Double.isFinite(snapshot.rise20d);
        }
        int requiredCandles = "단기".equals(normalized) ? 25 : 61;
        return snapshot.candleCount >= requiredCandles
                && Double.isFinite(snapshot.trendScore)
                && Double.isFinite(snapshot.rise20d);
    }

    public static String entryBlock(TechnicalSnapshot snapshot, String bucket,
                                    long currentPrice, long buyPrice, long timestamp,
                                    boolean waitForBuyPrice) {
        // The checks run in a fixed order: freshness, trend, price levels, volume, overheating,
        // prices, planned entry, then current price position. Only the first failure is reported.
        if (!AppUtils.isWithinWeek(snapshot, timestamp)) {
            return "진입 검토 · 기술 일봉 갱신 필요";
        }
        if (!trendIntact(snapshot, bucket)) return "진입 검토 · 전략별 추세 확인 필요";
        if (!snapshot.hasValidPriceLevels()) return "진입 검토 · 가격 기준 일봉 갱신 필요";
        if (!Double.isFinite(snapshot.volumeSpikeRatio) || snapshot.volumeSpikeRatio <= 0.0) {
            return "진입 검토 · 유효 거래량 확인 필요";
        }
        // Counts as overheated when RSI is above 78 or not finite, or when the anti-chase penalty
        // is negative or not finite.
        if (!Double.isFinite(snapshot.rsi) || snapshot.rsi > 78.0
                || !Double.isFinite(snapshot.technicalAntiChasePenalty)
                || snapshot.technicalAntiChasePenalty < 0.0) {
            return "진입 검토 · 과열 해소 대기";
        }
        if (currentPrice <= 0 || buyPrice <= 0) return "진입 검토 · 가격 확인 필요";
        String entrySetupBlock = entryPlanBlock(snapshot, buyPrice);
        if (!entrySetupBlock.isEmpty()) return entrySetupBlock;
        // The current price must be at or above both the 20-day moving average and the 20-day low.
        if (currentPrice < snapshot.movingAverage20 || currentPrice < snapshot.recentLow20) {
            return "진입 검토 · 현재가가 20일 추세·지지 기준 아래";
        }
        // 계획 매수가까지 기다리는 경우, 현재가가 그보다 높으면 진입하지 않는다.
        if (waitForBuyPrice && currentPrice > buyPrice) return "진입 검토 · 계획 매수가 도달 대기";
        return "";
    }

    /**
     * Describes where the current price sits, checked in this order: below support, at or above
     * the 20-day high, at or below the last close, otherwise trend continuation. Unlike the gates,
     * it always returns a label.
     */
    public static String entryMethod(TechnicalSnapshot snapshot, long currentPrice) {
        if (snapshot == null || !snapshot.hasValidPriceLevels() || currentPrice <= 0) {
            return "진입 기준 확인 필요";
        }
        if (currentPrice < snapshot.movingAverage20 || currentPrice < snapshot.recentLow20) {
            return "반등 확인 대기";
        }
        if (currentPrice >= snapshot.recentHigh20) return "20일 고점 돌파 확인";
        if (currentPrice <= snapshot.lastClose) return "추세 내 눌림";
        return "추세 지속";
    }

    /**
     * Blocks a fixed buy price below the 20-day average or the 20-day low.
     */
    public static String entryPlanBlock(TechnicalSnapshot snapshot, long entryPrice) {
        if (snapshot == null || !snapshot.hasValidPriceLevels() || entryPrice <= 0) {
            return "진입 검토 · 가격 기준 일봉 확인 필요";
        }
        if (entryPrice < snapshot.movingAverage20 || entryPrice < snapshot.recentLow20) {
            return "진입 기준 충돌 · 고정 매수가가 추세·지지 기준 아래 · 대안 종목 재평가";
        }
        return "";
    }

    /**
     * An empty result means the holding may be swapped for the target. A holding whose trend is
     * still intact is never rotated on rank alone. The target must be trending and lead by
     * ROTATION_ADVANTAGE on the same bucket's score.
     */
    public static String rotationBlock(Position position, boolean targetOwned,
                                       boolean minimumHoldActive, String bucket,
                                       TechnicalSnapshot currentSnapshot,
                                       TechnicalSnapshot targetSnapshot,
                                       long now) {
        if (position == null || position.quantity <= 0) return "현재 보유수량 없음";
        if (targetOwned) return "현재 목표 포트폴리오 유지";
        if (minimumHoldActive) return "최소 보유기간 보호 · 교체 보류";
        if (position.averagePrice <= 0 || position.currentPrice <= 0
                || position.purchaseAmount <= 0 || !Double.isFinite(position.returnRate)) {
            return "원가·현재가 확인 필요";
        }
        // Recomputes the return from prices and rejects the position when it differs from the
        // stored returnRate by more than one point. For example, an average of 10000 and a current
        // price of 11000 give 10.0, so a stored 12.0 fails.
        double derivedRate = (position.currentPrice - position.averagePrice)
                * 100.0 / position.averagePrice;
        if (Math.abs(derivedRate - position.returnRate) > 1.0) return "원가·수익률 불일치";
        if (!AppUtils.isFreshForDate(currentSnapshot, now)
                || !AppUtils.isFreshForDate(targetSnapshot, now)) {
            return "교체 검토 · 보유·대체 종목 기술자료 필요";
        }
        if (!trendKnown(currentSnapshot, bucket)) return "교체 검토 · 보유종목 추세자료 부족";
        if (trendIntact(currentSnapshot, bucket)) {
            return "기존 보유 추세 유지 · 순위 변경만으로 교체하지 않음";
        }
        if (!trendIntact(targetSnapshot, bucket)) return "교체 검토 · 대체 추천종목 추세 확인 필요";
        // 두 종목의 점수는 같은 시점에 매겨졌고 6시간 이내여야 비교한다.
        if (currentSnapshot.scoredAt <= 0
                || currentSnapshot.scoredAt != targetSnapshot.scoredAt
                || now < currentSnapshot.scoredAt
                || now - currentSnapshot.scoredAt > 21600000L) {
            return "교체 검토 · 동일 시점 전략점수 필요";
        }
        double currentScore = currentSnapshot.scoreFor(bucket);
        double targetScore = targetSnapshot.scoreFor(bucket);
        if (!Double.isFinite(currentScore) || !Double.isFinite(targetScore)
                || targetScore - currentScore < ROTATION_ADVANTAGE) {
            return "교체 검토 · 동일 전략 점수 우위 10점 미달";
        }
        return "";
    }

    /**
     * Gets the statutory stop from ExitExecutionPolicy.stopTriggerRate for the holding days and
     * the normal stop, then applies the trailing rule.
     */
    public static double protectedStop(HorizonTradingPolicy policy, double high,
                                       int holdingDays, int normalStop) {
        return protectedStop(policy, high,
                ExitExecutionPolicy.stopTriggerRate(policy, holdingDays, normalStop));
    }
}
