/*
 * Splits stock exposure across four horizon buckets with fixed relative weights of 12, 28, 25 and
 * 20. targetWeights gives each candidate a share of the stock weight by its bucket, caps it per
 * position and tops it up through redistribute. slotTargets divides a position count among the
 * buckets. Bucket names go through HorizonTradingPolicy.normalizeBucket before lookup.
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deterministic AI Trader fund/slot policy. */
public final class AiPortfolioPolicy {
    private static final String[] BUCKETS =
            {"단기", "중기", "장기", "알파 바이퍼"};
    private static final double[] STOCK_WEIGHTS = {12, 28, 25, 20};

    private AiPortfolioPolicy() { }

    public static double stockWeight(String bucket) {
        String normalized = HorizonTradingPolicy.normalizeBucket(bucket);
        for (int index = 0; index < BUCKETS.length; index++) {
            if (BUCKETS[index].equals(normalized)) return STOCK_WEIGHTS[index];
        }
        // Unrecognized buckets fall back to the second bucket's weight of 28.
        return STOCK_WEIGHTS[1];
    }

    public static Map<String, Double> targetWeights(List<String> buckets, double stockWeight,
                                                    double maximumPositionRatio) {
        List<String> normalizedBuckets = new ArrayList<>();
        Map<String, Integer> targets = new LinkedHashMap<>();
        for (String candidate : buckets) {
            String bucket = HorizonTradingPolicy.normalizeBucket(candidate);
            normalizedBuckets.add(bucket);
            targets.put(bucket, targets.getOrDefault(bucket, 0) + 1);
        }
        Map<String, Double> result = new LinkedHashMap<>();
        if (normalizedBuckets.isEmpty()) return result;
        double targetWeight = 0;
        // Sums over distinct buckets, not over candidates, and a bucket's share is then split
        // evenly among its candidates. With stockWeight 0.8, two candidates in a 28 bucket and one
        // in a 12 bucket get 0.8*28/40/2 = 0.28 each and 0.8*12/40 = 0.24.
        for (String bucket : targets.keySet()) targetWeight += stockWeight(bucket);
        targetWeight = Math.max(1, targetWeight);
        for (int index = 0; index < normalizedBuckets.size(); index++) {
            String bucket = normalizedBuckets.get(index);
            double value = stockWeight * stockWeight(bucket) / targetWeight / targets.get(bucket);
            // Keys are each candidate's input position as a string, in input order, not bucket
            // names.
            result.put(String.valueOf(index), Math.min(maximumPositionRatio, value));
        }
        redistribute(result, stockWeight, maximumPositionRatio);
        return result;
    }

    public static Map<String, Integer> slotTargets(int positionCount) {
        int slots = Math.max(1, positionCount);
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String bucket : BUCKETS) result.put(bucket, 0);
        int start = 0;
        // With fewer slots than buckets no bucket is guaranteed one. Two slots go to the second
        // and then the third bucket, by largest target minus already assigned, and ties go to the
        // earlier bucket.
        if (slots >= BUCKETS.length) {
            // 슬롯이 버킷 수 이상이면 버킷마다 하나씩 먼저 배정한다.
            for (String bucket : BUCKETS) result.put(bucket, 1);
            start = BUCKETS.length;
        }
        for (int slot = start; slot < slots; slot++) {
            String bestBucket = BUCKETS[0];
            double bestScore = Double.NEGATIVE_INFINITY;
            for (int index = 0; index < BUCKETS.length; index++) {
                String bucket = BUCKETS[index];
                double target = slots * STOCK_WEIGHTS[index] / stockWeightTotal();
                double score = target - result.get(bucket);
                if (score > bestScore) {
                    bestScore = score;
                    bestBucket = bucket;
                }
            }
            result.put(bestBucket, result.get(bestBucket) + 1);
        }
        return result;
    }

    private static double stockWeightTotal() {
        double total = 0;
        for (double weight : STOCK_WEIGHTS) total += weight;
        return total;
    }

    private static void redistribute(Map<String, Double> weights, double stockWeight,
                                     double maximumPositionRatio) {
        // Up to ten passes spread any unassigned weight evenly over entries still below the cap.
        // If every entry is capped, the total stays below stockWeight.
        for (int pass = 0; pass < 10; pass++) {
            double assigned = 0;
            int mutableCount = 0;
            for (double value : weights.values()) {
                assigned += value;
                if (value + 0.000001 < maximumPositionRatio) mutableCount++;
            }
            double remaining = stockWeight - assigned;
            if (remaining <= 0.000001 || mutableCount == 0) return;
            double increment = remaining / mutableCount;
            for (Map.Entry<String, Double> entry : weights.entrySet()) {
                if (entry.getValue() + 0.000001 >= maximumPositionRatio) continue;
                entry.setValue(Math.min(maximumPositionRatio, entry.getValue() + increment));
            }
        }
    }
}
