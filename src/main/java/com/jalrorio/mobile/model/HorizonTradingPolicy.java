/*
 * Immutable risk profile for a holding horizon: stop-loss and take-profit rates in percent,
 * tranche ratios in percent of the lot, and holding-day bounds. Instances come only from the
 * private constructor, reached through forBucket's fixed table, through manual() for user
 * OperationSettings, or through fromJson, which validates what toJson writes. normalizeBucket maps
 * free text onto the four bucket names, and the stage accessors hand values to
 * ExitExecutionPolicy.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Horizon-specific risk settings: stop-loss rates, staged take-profit rates and ratios,
 * and holding-day bounds.
 */
public final class HorizonTradingPolicy {
    public final String bucket;
    public final double stopLossRate;
    public final double hardStopLossRate;
    public final double takeProfit1;
    public final double takeProfit2;
    public final double takeProfit3;
    /**
     * Only ratios 1 and 2 are read when ExitExecutionPolicy splits a lot; stage 3 receives the
     * remainder.
     */
    public final int takeProfitRatio1;
    public final int takeProfitRatio2;
    public final int takeProfitRatio3;
    /** Holding-day bounds. */
    public final int minimumHoldingDays;
    public final int maximumHoldingDays;
    /**
     * When true, automaticStopLossRate always returns the hard stop instead of the ordinary one.
     */
    public final boolean confirmationRequiredForNormalStop;

    private HorizonTradingPolicy(String bucket,
                                 double stopLossRate,
                                 double hardStopLossRate,
                                 double takeProfit1,
                                 double takeProfit2,
                                 double takeProfit3,
                                 int takeProfitRatio1,
                                 int takeProfitRatio2,
                                 int takeProfitRatio3,
                                 int minimumHoldingDays,
                                 int maximumHoldingDays,
                                 boolean confirmationRequiredForNormalStop) {
        this.bucket = bucket;
        this.stopLossRate = stopLossRate;
        this.hardStopLossRate = hardStopLossRate;
        this.takeProfit1 = takeProfit1;
        this.takeProfit2 = takeProfit2;
        this.takeProfit3 = takeProfit3;
        this.takeProfitRatio1 = takeProfitRatio1;
        this.takeProfitRatio2 = takeProfitRatio2;
        this.takeProfitRatio3 = takeProfitRatio3;
        this.minimumHoldingDays = minimumHoldingDays;
        this.maximumHoldingDays = maximumHoldingDays;
        this.confirmationRequiredForNormalStop = confirmationRequiredForNormalStop;
    }

    public static HorizonTradingPolicy forHorizon(PositionHorizon horizon) {
        // SHORT, LONG and ALPHA have their own buckets; every other horizon, including null, gets
        // the mid-term one.
        if (horizon == PositionHorizon.SHORT) return forBucket("단기");
        if (horizon == PositionHorizon.LONG) return forBucket("장기");
        if (horizon == PositionHorizon.ALPHA) return forBucket("알파 바이퍼");
        return forBucket("중기");
    }

    public static HorizonTradingPolicy forBucket(String rawBucket) {
        // Normalizing first lets free text such as "Short" or "expert" select a bucket; anything
        // unrecognised gets the mid-term values.
        String bucket = normalizeBucket(rawBucket);
        if ("단기".equals(bucket)) {
            return new HorizonTradingPolicy(bucket, 6d, 12d, 8d, 15d, 25d,
                    30, 30, 40, 1, 10, false);
        }
        if ("장기".equals(bucket)) {
            return new HorizonTradingPolicy(bucket, 10d, 25d, 18d, 35d, 60d,
                    20, 30, 50, 20, 365, true);
        }
        if ("알파 바이퍼".equals(bucket)) {
            return new HorizonTradingPolicy(bucket, 7d, 16d, 12d, 25d, 45d,
                    30, 30, 40, 4, 240, false);
        }
        return new HorizonTradingPolicy("중기", 8d, 18d, 12d, 22d, 35d,
                25, 25, 50, 5, 90, true);
    }

    public static HorizonTradingPolicy manual(OperationSettings settings) {
        if (settings == null) settings = OperationSettings.defaults();
        // The hard stop is simply two points past the user's stop, and the 0 to Integer.MAX_VALUE
        // day range sets no holding limit. The bucket name is not one that normalizeBucket
        // returns, so fromJson accepts it by name.
        return new HorizonTradingPolicy("수동", settings.stopLossRate,
                settings.stopLossRate + 2d, settings.takeProfit1, settings.takeProfit2,
                settings.takeProfit3, 40, 30, 30, 0, Integer.MAX_VALUE, false);
    }

    public static String normalizeBucket(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase();
        // Checks run in this order, so text containing both a short and a long keyword maps to
        // short-term; null and blank input end at mid-term.
        if (normalized.contains("단기") || normalized.contains("short")) return "단기";
        if (normalized.contains("장기") || normalized.contains("long")) return "장기";
        if (normalized.contains("알파") || normalized.contains("alpha")
                || normalized.contains("expert")) return "알파 바이퍼";
        return "중기";
    }

    public double automaticStopLossRate(int completedProfitStage) {
        if (confirmationRequiredForNormalStop) return hardStopLossRate;
        // After a completed profit stage the ordinary stop widens by 2%, capped at the hard stop.
        double adaptive = stopLossRate + (completedProfitStage >= 1 ? 2d : 0d);
        // Short-term gives 6 before any stage and 8 after one, below its hard stop of 12.
        return Math.min(hardStopLossRate, adaptive);
    }

    public double takeProfitRate(int stage) {
        // Stages other than 2 and 3 fall back to stage 1; takeProfitRatio below does the same.
        if (stage == 3) return takeProfit3;
        if (stage == 2) return takeProfit2;
        return takeProfit1;
    }

    public int takeProfitRatio(int stage) {
        if (stage == 3) return takeProfitRatio3;
        if (stage == 2) return takeProfitRatio2;
        return takeProfitRatio1;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // These keys must match the ones read back in fromJson.
            object.put("bucket", bucket)
                    .put("stop", stopLossRate)
                    .put("hardStop", hardStopLossRate)
                    .put("tp1", takeProfit1)
                    .put("tp2", takeProfit2)
                    .put("tp3", takeProfit3)
                    .put("ratio1", takeProfitRatio1)
                    .put("ratio2", takeProfitRatio2)
                    .put("ratio3", takeProfitRatio3)
                    .put("minDays", minimumHoldingDays)
                    .put("maxDays", maximumHoldingDays)
                    .put("confirmation", confirmationRequiredForNormalStop);
            return object;
        } catch (JSONException exception) {
            cs.throwRuntime(exception);
            return null;
        }
    }

    public static HorizonTradingPolicy fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String bucket = object.getString("bucket");
            double stop = object.getDouble("stop");
            double hardStop = object.getDouble("hardStop");
            double tp1 = object.getDouble("tp1");
            double tp2 = object.getDouble("tp2");
            double tp3 = object.getDouble("tp3");
            int ratio1 = object.getInt("ratio1");
            int ratio2 = object.getInt("ratio2");
            int ratio3 = object.getInt("ratio3");
            int minDays = object.getInt("minDays");
            int maxDays = object.getInt("maxDays");
            // Rejects incoherent profiles. The stop must be positive, and the hard stop at least
            // the stop and under 100. Take-profit rates must be positive and non-decreasing, every
            // ratio positive with a sum of exactly 100, and the day range ordered.
            if (!(stop > 0d && hardStop >= stop && hardStop < 100d && tp1 > 0d
                    && tp2 >= tp1 && tp3 >= tp2 && Double.isFinite(tp3)
                    && ratio1 > 0 && ratio2 > 0 && ratio3 > 0
                    && ratio1 + ratio2 + ratio3 == 100
                    && minDays >= 0 && maxDays >= minDays)) return null;
            // Only canonical bucket names or the manual name pass, so a stored "short" is rejected
            // because it normalizes to a different string.
            if (!"수동".equals(bucket) && !normalizeBucket(bucket).equals(bucket)) return null;
            return new HorizonTradingPolicy(bucket, stop, hardStop, tp1, tp2, tp3,
                    ratio1, ratio2, ratio3, minDays, maxDays,
                    object.getBoolean("confirmation"));
        } catch (Exception exception) {
            // A missing key, a wrong value type or malformed text lands here and yields null, the
            // same result as a failed check above.
            return null;
        }
    }
}
