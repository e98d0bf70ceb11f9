/*
 * Builds short Korean captions that tell how old a displayed overnight quote is and why. usable
 * gates each caption: a quote that is non-positive, stamped more than a minute ahead, or older
 * than seven days falls back to a waiting, failed or closed message. Times are formatted as
 * month/day hour:minute in Seoul time. futuresCaption and instrumentCaption defer to caption when
 * the quote is not fresh enough for their own wording.
 */
package com.jalrorio.mobile.model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Keeps reused overnight quotes explicitly separated from live updates. */
public final class NightQuoteDisplayPolicy {
    /** Oldest quote age still treated as usable (seven days). */
    public static final long MAX_LAST_QUOTE_AGE_MS = 7 * 24 * 3_600_000L;

    private static final DateTimeFormatter QUOTE_TIME =
            DateTimeFormatter.ofPattern("MM/dd HH:mm", Locale.KOREA)
                    .withZone(ZoneId.of("Asia/Seoul"));

    private NightQuoteDisplayPolicy() {}

    public static boolean usable(long quotedAt, long now) {
        // A stamp up to 60 seconds past now is still accepted.
        return quotedAt > 0 && quotedAt <= now + 60_000
                && now - quotedAt <= MAX_LAST_QUOTE_AGE_MS;
    }

    public static String caption(long quotedAt, long now,
                                 boolean falseClosed, boolean failed) {
        if (!usable(quotedAt, now)) {
            if (falseClosed) return failed ? "휴장 · 시세 조회 실패" : "휴장 · 시세 없음";
            return failed ? "조회 실패" : "시세 대기";
        }
        // Flags outrank age: the closed flag (falseClosed) first, then failed. Otherwise 15
        // minutes is the split, so a 20-minute-old quote is tagged recent and a 5-minute-old one
        // delayed.
        String label = falseClosed ? "휴장 · "
                : failed ? "재조회 실패 · "
                : now - quotedAt > 15 * 60_000 ? "최근 · " : "지연 · ";
        return label + QUOTE_TIME.format(Instant.ofEpochMilli(quotedAt));
    }

    /** A futures quote is labelled live only while it is at most 30 seconds old. */
    public static String futuresCaption(long quotedAt, long now, boolean falseClosed,
                                        boolean failed, String source) {
        if (falseClosed || failed || !usable(quotedAt, now)
                || now - quotedAt > 30_000) {
            return caption(quotedAt, now, falseClosed, failed);
        }
        // An exact 실시간 source gives the realtime tag. A source starting with REST or containing 갱신
        // gives the polling tag, and anything else, null included, gives the supplementary tag.
        String label = "실시간".equals(source) ? "실시간 · "
                : source != null && (source.startsWith("REST") || source.contains("갱신"))
                ? "주기조회 · " : "보완시세 · ";
        return label + QUOTE_TIME.format(Instant.ofEpochMilli(quotedAt));
    }

    /**
     * Separates ordinary freshness from a failed refresh and names the exact
     * instrument whose timestamp is being displayed.
     */
    public static String instrumentCaption(long quotedAt, long now, boolean failed,
                                           String symbol, String instrument) {
        // Passes false for the closed flag, so an unusable instrument quote never shows the closed
        // wording.
        if (!usable(quotedAt, now)) return caption(quotedAt, now, false, failed);
        String freshness = failed ? "재조회"
                : now - quotedAt > 15 * 60_000 ? "최근" : "지연";
        // On a failed refresh the raw symbol is shown instead of the compacted instrument text.
        String compact = failed ? symbol
                : MarketQuoteBasisPolicy.compactInstrument(symbol, instrument);
        return QUOTE_TIME.format(Instant.ofEpochMilli(quotedAt)) + "\n"
                + compact + " " + freshness;
    }
}
