/*
 * Turns a list of bars into coarser chart candles in three ways: minute-of-day buckets, fixed-size
 * runs of bars, and calendar years. Each grouping keeps input order and passes every bucket to
 * aggregate. aggregate takes open from the first bar and close from the last, the extreme high and
 * low, and a volume sum capped at Long.MAX_VALUE. tail then keeps the newest required candles,
 * treating required below 1 as 1.
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Converts broker candles into chart-specific aggregates. */
public final class CandleSeries {
    private CandleSeries() {
    }

    /** Aggregates minute bars into buckets aligned to the minute of the day. */
    public static List<PriceCandle> aggregateByMinutes(List<PriceCandle> source, int minutes, int required) {
        if (source == null || source.isEmpty()) return Collections.emptyList();
        int bucketMinutes = Math.max(1, minutes);
        // One-minute buckets skip grouping and only trim to the newest required bars.
        if (bucketMinutes == 1) return tail(new ArrayList<>(source), required);

        LinkedHashMap<String, List<PriceCandle>> buckets = new LinkedHashMap<>();
        for (PriceCandle bar : source) {
            String date = bar.date == null ? "" : bar.date.replaceAll("[^0-9]", "");
            // Bars whose digits are shorter than a full date plus hour and minute are dropped.
            if (date.length() < 12) continue;
            final int minuteOfDay;
            try {
                minuteOfDay = Integer.parseInt(date.substring(8, 10)) * 60
                        + Integer.parseInt(date.substring(10, 12));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Example: 09:07 is minute 547; with 5-minute buckets it starts at 545, so the key is
            // the date digits plus "0545".
            int bucketStart = minuteOfDay - (minuteOfDay % bucketMinutes);
            String key = date.substring(0, 8) + String.format(Locale.ROOT, "%04d", bucketStart);
            buckets.computeIfAbsent(key, new java.util.function.Function<>() {
                @Override public List<PriceCandle> apply(String ignored) {
                    return new ArrayList<>();
                }
            }).add(bar);
        }
        ArrayList<PriceCandle> completed = new ArrayList<>();
        for (Map.Entry<String, List<PriceCandle>> bucket : buckets.entrySet()) {
            // Each minute bucket is labeled with the date of its last bar.
            completed.add(aggregate(bucket.getValue(), bucket.getValue().get(
                    bucket.getValue().size() - 1).date));
        }
        return tail(completed, required);
    }

    /** Aggregates consecutive buckets of {@code count} bars, then keeps the last {@code required}. */
    public static List<PriceCandle> aggregateByCount(List<PriceCandle> source, int count, int required) {
        if (source == null || source.isEmpty()) return Collections.emptyList();
        int bucketCount = Math.max(1, count);
        int displayCount = Math.max(1, required);
        // Starts late enough to cover at most required buckets of count bars. Example: 23 bars,
        // count 5 and required 3 give start 8 and buckets 8-12, 13-17 and 18-22. With only 12
        // bars, start is 0 and the last bucket holds two bars.
        int start = Math.max(0, source.size() - displayCount * bucketCount);
        ArrayList<PriceCandle> completed = new ArrayList<>();
        for (int i = start; i < source.size(); i += bucketCount) {
            List<PriceCandle> bucket = source.subList(i, Math.min(source.size(), i + bucketCount));
            completed.add(aggregate(bucket, bucket.get(bucket.size() - 1).date));
        }
        return tail(completed, displayCount);
    }

    public static List<PriceCandle> aggregateByYear(List<PriceCandle> source, int required) {
        if (source == null || source.isEmpty()) return Collections.emptyList();
        LinkedHashMap<String, List<PriceCandle>> buckets = new LinkedHashMap<>();
        for (PriceCandle bar : source) {
            String date = bar.date == null ? "" : bar.date.replaceAll("[^0-9]", "");
            // Dates with fewer than four digits use the raw date, possibly null, as both key and
            // label.
            String key = date.length() >= 4 ? date.substring(0, 4) : bar.date;
            buckets.computeIfAbsent(key, new java.util.function.Function<>() {
                @Override public List<PriceCandle> apply(String ignored) { return new ArrayList<>(); }
            }).add(bar);
        }
        ArrayList<PriceCandle> years = new ArrayList<>();
        for (Map.Entry<String, List<PriceCandle>> entry : buckets.entrySet())
            years.add(aggregate(entry.getValue(), entry.getKey()));
        return tail(years, required);
    }

    private static PriceCandle aggregate(List<PriceCandle> bucket, String label) {
        PriceCandle first = bucket.get(0);
        PriceCandle last = bucket.get(bucket.size() - 1);
        long high = Long.MIN_VALUE, low = Long.MAX_VALUE, volume = 0;
        for (PriceCandle point : bucket) {
            high = Math.max(high, point.high);
            low = Math.min(low, point.low);
            volume = safeAdd(volume, point.volume);
        }
        return new PriceCandle(label, first.open, high, low, last.close, volume);
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping when a positive addend would overflow.
     */
    private static long safeAdd(long left, long right) {
        if (right > 0 && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    private static List<PriceCandle> tail(List<PriceCandle> source, int required) {
        int max = Math.max(1, required);
        // Returns the given list itself when it is short enough, otherwise a new list of its last
        // max entries.
        if (source.size() <= max) return source;
        return new ArrayList<>(source.subList(source.size() - max, source.size()));
    }
}
