/*
 * Holds per-stock technical indicators and per-strategy scores and round-trips them through
 * org.json. fromJson rebuilds a snapshot, returning null on blank or unparseable input. toJson
 * writes non-finite indicators as absent keys, so they read back as NaN. hasValidPriceLevels and
 * isReady are gates callers can check before using the levels or the ATR.
 */
package app.scoring;

import com.jalrorio.mobile.model.HorizonTradingPolicy;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/** 기술 분석 지표를 보관하고 JSON으로 직렬화한다. */
public final class TechnicalSnapshot {

    public long updatedAt;

    /** 20일 이동평균이다. */
    public double movingAverage20;

    /** 20봉 최고 고가다. */
    public double recentHigh20;
    /**
     * 20-bar lowest low, paired with recentHigh20.
     */
    public double recentLow20;

    public double volatilityContractScore;
    public double bbWidthScore;
    public double recentRangeScore;
    public double breakoutScore;
    public double trendScore;
    public double rsi;
    public double rsiScore;
    public double atrPercent;
    public double atrRiskScore;
    public double rise5d;
    public double rise20d;
    public double rise60d;
    public double rise120d;
    public double rise240d;

    public double longTrendScore;
    public double volatilityStabilityScore;
    public double alphaTrendScore;
    public double alphaSetupScore;
    public double technicalAntiChasePenalty;

    /**
     * Stays PRICE_MISSING until a scorer or fromJson sets another status. isReady accepts only
     * "OK".
     */
    public String status = "PRICE_MISSING";
    public long scoredAt;

    // ── 전략별 기술 점수 ──
    public final LinkedHashMap<String, Double> strategyScores = new LinkedHashMap<>();

    public double lastClose;
    public double volumeSpikeRatio;
    public int candleCount;
    public double atrValue;
    public String lastCandleDate = "";

    /**
     * Returns null for null, blank or malformed JSON. Any exception inside the block also returns
     * null rather than a partial snapshot.
     */
    public static TechnicalSnapshot fromJson(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            JSONObject j = new JSONObject(raw);
            TechnicalSnapshot s = new TechnicalSnapshot();
            // Missing whole-number fields default to 0.
            s.updatedAt = j.optLong("updatedAt");
            s.lastCandleDate = j.optString("lastCandleDate", "");
            s.candleCount = j.optInt("candleCount");
            // Missing price levels default to 0.0, which fails hasValidPriceLevels.
            s.lastClose = j.optDouble("lastClose", 0.0);
            s.movingAverage20 = j.optDouble("movingAverage20", 0.0);
            s.recentHigh20 = j.optDouble("recentHigh20", 0.0);
            s.recentLow20 = j.optDouble("recentLow20", 0.0);
            // optDouble without a default yields NaN for missing keys, matching how toJson omits
            // non-finite values.
            s.volumeSpikeRatio = j.optDouble("volumeSpikeRatio");
            s.volatilityContractScore = j.optDouble("volatilityContractScore");
            s.bbWidthScore = j.optDouble("bbWidthScore");
            s.recentRangeScore = j.optDouble("recentRangeScore");
            s.breakoutScore = j.optDouble("breakoutScore");
            s.trendScore = j.optDouble("trendScore");
            s.rsi = j.optDouble("rsi");
            s.rsiScore = j.optDouble("rsiScore");
            s.atrValue = j.optDouble("atrValue");
            s.atrPercent = j.optDouble("atrPercent");
            s.atrRiskScore = j.optDouble("atrRiskScore");
            s.rise5d = j.optDouble("rise5d");
            s.rise20d = j.optDouble("rise20d");
            s.rise60d = j.optDouble("rise60d");
            s.rise120d = j.optDouble("rise120d");
            s.rise240d = j.optDouble("rise240d");
            s.longTrendScore = j.optDouble("longTrendScore");
            s.volatilityStabilityScore = j.optDouble("volatilityStabilityScore");
            s.alphaTrendScore = j.optDouble("alphaTrendScore");
            s.alphaSetupScore = j.optDouble("alphaSetupScore");
            s.technicalAntiChasePenalty = j.optDouble("technicalAntiChasePenalty");
            s.status = j.optString("status", "PRICE_MISSING");
            s.scoredAt = j.optLong("scoredAt", 0L);
            // 전략 점수 복원
            JSONObject ss = j.optJSONObject("strategyScores");
            if (ss != null) {
                // Only keys listed in ScreenerEngine.HORIZONS are restored, and NaN or missing
                // entries are skipped. Other keys in the JSON are dropped.
                for (String key : ScreenerEngine.HORIZONS) {
                    double val = ss.optDouble(key, Double.NaN);
                    if (Double.isFinite(val)) s.strategyScores.put(key, val);
                }
            }
            return s;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * All four levels must be finite and positive, and the close must lie between the 20-bar low
     * and high. Example: close 100, average 98, high 105 and low 90 pass. A high of 99 fails
     * because it is below the close.
     */
    public boolean hasValidPriceLevels() {
        return Double.isFinite(lastClose) && lastClose > 0
                && Double.isFinite(movingAverage20) && movingAverage20 > 0
                && Double.isFinite(recentHigh20) && recentHigh20 >= lastClose
                && Double.isFinite(recentLow20) && recentLow20 > 0
                && recentLow20 <= lastClose;
    }

    /** 전략 점수를 가져온다. 없으면 NaN 반환. */
    public double scoreFor(String strategy) {
        // Lookups use the normalized bucket name, so a score is found only if it was stored under
        // that normalized key.
        String key = HorizonTradingPolicy.normalizeBucket(strategy);
        Double defaultValue = Double.NaN;
        return (Double) strategyScores.getOrDefault(key, defaultValue);
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            // Indicator fields go through finiteOrNull, and org.json's put with a null value
            // leaves the key out.
            j.put("updatedAt", updatedAt)
                    .put("candleCount", candleCount)
                    .put("lastClose", lastClose)
                    .put("movingAverage20", movingAverage20)
                    .put("recentHigh20", recentHigh20)
                    .put("recentLow20", recentLow20)
                    .put("lastCandleDate", lastCandleDate)
                    .put("volumeSpikeRatio", finiteOrNull(volumeSpikeRatio))
                    .put("volatilityContractScore", finiteOrNull(volatilityContractScore))
                    .put("bbWidthScore", finiteOrNull(bbWidthScore))
                    .put("recentRangeScore", finiteOrNull(recentRangeScore))
                    .put("breakoutScore", finiteOrNull(breakoutScore))
                    .put("trendScore", finiteOrNull(trendScore))
                    .put("rsi", finiteOrNull(rsi))
                    .put("rsiScore", finiteOrNull(rsiScore))
                    .put("atrValue", finiteOrNull(atrValue))
                    .put("atrPercent", finiteOrNull(atrPercent))
                    .put("atrRiskScore", finiteOrNull(atrRiskScore))
                    .put("rise5d", finiteOrNull(rise5d))
                    .put("rise20d", finiteOrNull(rise20d))
                    .put("rise60d", finiteOrNull(rise60d))
                    .put("rise120d", finiteOrNull(rise120d))
                    .put("rise240d", finiteOrNull(rise240d))
                    .put("longTrendScore", finiteOrNull(longTrendScore))
                    .put("volatilityStabilityScore", finiteOrNull(volatilityStabilityScore))
                    .put("alphaTrendScore", finiteOrNull(alphaTrendScore))
                    .put("alphaSetupScore", finiteOrNull(alphaSetupScore))
                    .put("technicalAntiChasePenalty", finiteOrNull(technicalAntiChasePenalty))
                    .put("status", status)
                    .put("scoredAt", scoredAt)
                    .put("strategyScores", new JSONObject(strategyScores));
        } catch (Exception ignored) {
        }
        return j;
    }

    /** A non-finite value maps to null so the key is omitted and reads back as NaN. */
    private static Double finiteOrNull(double v) {
        return Double.isFinite(v) ? Double.valueOf(v) : null;
    }

    /**
     * Ready requires status "OK", at least 25 candles and a finite positive ATR. With 24 candles
     * it is false even when the status is OK.
     */
    public boolean isReady() {
        return "OK".equals(status) && candleCount >= 25
                && Double.isFinite(atrValue) && atrValue > 0;
    }
}
