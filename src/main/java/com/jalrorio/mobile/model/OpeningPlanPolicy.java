/*
 * Judges in Seoul time whether an opening order plan was calculated and confirmed within the
 * session, so that it can be certified, and when a stored plan must be recalculated. Every check
 * hinges on 09:00 of the Seoul date of the given instant, on a day KoreaTradingCalendar treats as
 * a potential trading day. coverageRecovered adds a 15:30 cut-off and an 80 percent quote coverage
 * rule.
 */
package com.jalrorio.mobile.model;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public final class OpeningPlanPolicy {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    private OpeningPlanPolicy() {}

    public static boolean canCertify(long calculationCompletedAt,
                                     long quoteObservedAt,
                                     long confirmationCompletedAt) {
        if (!KoreaTradingCalendar.isPotentialTradingDay(
                Instant.ofEpochMilli(confirmationCompletedAt).atZone(SEOUL).toLocalDate())) return false;
        // 09:00 Seoul on the confirmation date. Calculation, quote and confirmation must all fall
        // between this time and the confirmation.
        long openAt = Instant.ofEpochMilli(confirmationCompletedAt)
                .atZone(SEOUL).toLocalDate().atTime(9, 0)
                .atZone(SEOUL).toInstant().toEpochMilli();
        if (confirmationCompletedAt < openAt) return false;
        if (calculationCompletedAt < openAt
                || calculationCompletedAt > confirmationCompletedAt) return false;
        // Calculation may lead confirmation by at most five minutes: 09:02 then 09:06 passes, but
        // 09:02 then 09:08 fails.
        if (confirmationCompletedAt - calculationCompletedAt > 5 * 60_000L) return false;
        return quoteObservedAt >= openAt && quoteObservedAt <= confirmationCompletedAt;
    }

    public static String phase(long confirmationCompletedAt) {
        LocalTime time = Instant.ofEpochMilli(confirmationCompletedAt)
                .atZone(SEOUL).toLocalTime();
        // Ignores the calendar, so a holiday afternoon still reports OPEN.
        return time.isBefore(LocalTime.of(9, 0)) ? "PREOPEN" : "OPEN";
    }

    public static boolean requiresRefresh(long storedCalculationCompletedAt,
                                          long nowMillis) {
        LocalDate session = Instant.ofEpochMilli(nowMillis).atZone(SEOUL).toLocalDate();
        // Non-trading days and times before 09:00 never require a refresh.
        if (!KoreaTradingCalendar.isPotentialTradingDay(session)
                || "PREOPEN".equals(phase(nowMillis))) return false;
        long openAt = session.atTime(9, 0).atZone(SEOUL).toInstant().toEpochMilli();
        // A plan computed before today's open, or stamped in the future, is stale.
        return storedCalculationCompletedAt < openAt
                || storedCalculationCompletedAt > nowMillis;
    }

    public static boolean coverageRecovered(int freshQuoteCount,
                                            int protectedOrderCount,
                                            long confirmationCompletedAt) {
        ZonedDateTime time = Instant.ofEpochMilli(confirmationCompletedAt).atZone(SEOUL);
        // The window runs from 09:00 inclusive to 15:30 exclusive.
        if (!KoreaTradingCalendar.isPotentialTradingDay(time.toLocalDate())
                || time.toLocalTime().isBefore(LocalTime.of(9, 0))
                || !time.toLocalTime().isBefore(LocalTime.of(15, 30))) return false;
        if (protectedOrderCount <= 0) return false;
        // At least 80 percent, rounded up: 7 protected orders need ceil(5.6) = 6 fresh quotes.
        return freshQuoteCount >= Math.ceil(protectedOrderCount * 0.8);
    }
}
