package com.jalrorio.mobile.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

import org.json.JSONObject;

/** Normalizes per-record market/server timestamps without guessing missing data. */
public final class QuoteSourceTime {

    private QuoteSourceTime() {}

    /**
     * Converts a KST HHMMSS value using the receive-day date. Values outside 08:00-20:00
     * or after the receive time are rejected so midnight cannot move a stale tick into the future.
     */
    public static long domesticStock(String kstTime, long receivedAt) {
        try {
            // Anything other than exactly six digits yields 0 ("no source time").
            if (kstTime == null || !kstTime.matches("[0-9]{6}")) return 0L;
            ZonedDateTime received = Instant.ofEpochMilli(receivedAt)
                    .atZone(ZoneId.of("Asia/Seoul"));
            LocalTime time = LocalTime.parse(kstTime,
                    DateTimeFormatter.ofPattern("HHmmss")
                            .withResolverStyle(ResolverStyle.STRICT));
            // Bounds are inclusive: 08:00:00 and 20:00:00 pass, 20:00:01 fails. STRICT rejects
            // values like "246000".
            if (time.isBefore(LocalTime.of(8, 0)) || time.isAfter(LocalTime.of(20, 0))) {
                return 0L;
            }
            // The date always comes from the receive instant in Asia/Seoul, never from the device
            // zone.
            long sourceAt = received.toLocalDate()
                    .atTime(time)
                    .atZone(received.getZone())
                    .toInstant()
                    .toEpochMilli();
            // Example: received at 09:30:05 and "093000" gives 5 seconds earlier, while "093010"
            // gives 0.
            return sourceAt <= receivedAt ? sourceAt : 0L;
        } catch (RuntimeException error) {
            return 0L;
        }
    }

    /** Returns -1 when absent or invalid so "zero reported" remains distinct from "not reported". */
    public static long optionalAmount(JSONObject item, String... keys) {
        for (String key : keys) {
            // Only the first present key is read. If it fails to parse, later keys are not tried.
            if (!item.has(key)) continue;
            try {
                // Commas are stripped, e.g. "1,234" is 1234. A fraction like "12.5" fails
                // longValueExact and gives -1.
                long amount = new BigDecimal(String.valueOf(item.get(key)).replace(",", "").trim())
                        .longValueExact();
                return amount >= 0L ? amount : -1L;
            } catch (Exception error) {
                return -1L;
            }
        }
        return -1L;
    }

    /** Quotes with an older receive or source timestamp must not overwrite a newer one. */
    public static boolean supersedes(RealtimeQuote current, RealtimeQuote incoming) {
        if (current == null) return true;
        // An older receive time always loses, whatever the source times say.
        if (current.receivedAt > incoming.receivedAt) return false;
        // If either side lacks a source time, receive order alone decides. Equal source times are
        // accepted.
        return current.sourceAt <= 0L
                || incoming.sourceAt <= 0L
                || incoming.sourceAt >= current.sourceAt;
    }
}
