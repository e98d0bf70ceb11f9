/*
 * Decides from a local date-time whether the KOSPI200 futures day or night session applies, and
 * picks the matching label and realtime transaction code from that. It also builds contract codes.
 * A front code comes either from a master listing through selectKospi200FrontCode or, without one,
 * from the calendar through fallbackKospi200FrontCode; kospi200RestCode converts that code, and
 * kospi200RealtimeCode builds on kospi200RestCode. The session checks leave the holiday decision
 * to KoreaTradingCalendar, use fixed time windows, and apply no zone conversion to the times they
 * are given.
 */
package com.jalrorio.mobile.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Locale;

/** Pure contract for KOSPI200 futures session selection and realtime stream codes. */
public final class NightFuturesContract {
    private static final LocalTime DAY_OPEN = LocalTime.of(8, 45);
    private static final LocalTime DAY_CLOSE = LocalTime.of(15, 45);
    /**
     * 33 characters: the ten digits and the letters except I, O and U. futuresYearCode indexes it
     * modulo its length.
     */
    private static final String YEAR_CODES = "0123456789ABCDEFGHJKLMNPQRSTVWXYZ";

    private NightFuturesContract() {}

    /** Day session runs from 08:45 until 15:45 on a potential trading day. */
    public static boolean isDaySession(LocalDateTime at) {
        // Null is treated as outside the session rather than as an error, so
        // isTradingSession(null) is false.
        if (at == null) return false;
        LocalTime time = at.toLocalTime();
        // The start is inclusive and the end exclusive: 08:45 is in the day session, 15:45 is not.
        return KoreaTradingCalendar.isPotentialTradingDay(at.toLocalDate())
                && !time.isBefore(DAY_OPEN) && time.isBefore(DAY_CLOSE);
    }

    /** Night session runs from 18:00 until 06:00 of the following morning. */
    public static boolean isNightSession(LocalDateTime at) {
        if (at == null) return false;
        LocalTime time = at.toLocalTime();
        LocalDate nightDate;
        // 18:00 and later counts toward tonight and times before 06:00 toward last night. 06:00 to
        // 17:59 is never night session, and Saturday 02:00 is checked against Friday's date.
        if (!time.isBefore(LocalTime.of(18, 0))) {
            nightDate = at.toLocalDate();
        } else if (time.isBefore(LocalTime.of(6, 0))) {
            nightDate = at.toLocalDate().minusDays(1);
        } else {
            return false;
        }
        // The hours after midnight belong to the previous evening's trading day.
        return KoreaTradingCalendar.isPotentialTradingDay(nightDate);
    }

    public static boolean isTradingSession(LocalDateTime at) {
        return isDaySession(at) || isNightSession(at);
    }

    public static String sessionLabel(LocalDateTime at) {
        // Any time outside the day session gets the night label, including hours with no session
        // at all; realtimeTrId behaves the same way.
        return isDaySession(at) ? "코스피200 주간선물" : "코스피200 야간선물";
    }

    public static String realtimeTrId(LocalDateTime at) {
        return isDaySession(at) ? "H0IFCNT0" : "H0MFCNT0";
    }

    /** Picks the first KOSPI200 futures code from a pipe-delimited or fixed-width master listing. */
    public static String selectKospi200FrontCode(String masterPayload) {
        if (masterPayload == null || masterPayload.trim().isEmpty()) return "";
        // Lines are scanned in order and the first usable code wins, so the listing order decides
        // which contract is returned.
        for (String line : masterPayload.split("\\r?\\n")) {
            // A qualifying line begins with '1', has at least 8 characters and mentions KOSPI200
            // in any letter case.
            if (line == null || line.length() < 8 || line.charAt(0) != '1'
                    || !line.toUpperCase(Locale.ROOT).contains("KOSPI200")) continue;
            String code = "";
            // A pipe row takes its second field. If that field fails normalisation the code stays
            // empty and the scan moves to the next line.
            if (line.startsWith("1|")) {
                String[] fields = line.split("\\|", -1);
                if (fields.length > 1) code = normalizeStreamCode(fields[1]);
            } else if (line.length() >= 22) {
                // A fixed-width row needs 22 or more characters. Characters 1 through 9 are
                // trimmed and upper-cased, and the result must still match the stream-code
                // pattern.
                code = line.substring(1, Math.min(10, line.length()))
                        .trim().toUpperCase(Locale.ROOT);
                if (!isStreamCode(code)) code = "";
            }
            if (!code.isEmpty()) return code;
        }
        return "";
    }

    public static String normalizeStreamCode(String code) {
        if (code == null) return "";
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        return isStreamCode(normalized) ? normalized : "";
    }

    private static boolean isStreamCode(String code) {
        // Six to nine upper-case letters or digits. Lower case is rejected, so callers upper-case
        // first.
        return code != null && code.matches("[A-Z0-9]{6,9}");
    }

    /** Derives the nearest quarterly contract from the date when no master listing is available. */
    public static String fallbackKospi200FrontCode(LocalDate date) {
        if (date == null) return "";
        int year = date.getYear();
        int month = 3;
        boolean found = false;
        // Takes the first quarterly month whose second Thursday is on or after the date. For
        // 2024-03-20 the March date (the 14th) has passed, so June (the 13th) is chosen, giving
        // A01406.
        for (int expiry : new int[] {3, 6, 9, 12}) {
            LocalDate first = LocalDate.of(year, expiry, 1);
            // Second Thursday of the expiry month.
            LocalDate secondThursday = first.plusDays((11 - first.getDayOfWeek().getValue()) % 7 + 7L);
            if (!date.isAfter(secondThursday)) {
                month = expiry;
                found = true;
                break;
            }
        }
        // Past December's second Thursday the loop leaves month at 3, so the code rolls to March
        // of next year; 2024-12-20 gives A01503.
        if (!found) year++;
        int shortYear = year - 2010;
        // Two digits cover only 2010 through 2109; any other year yields an empty code.
        if (shortYear < 0 || shortYear > 99) return "";
        return String.format(Locale.ROOT, "A0%02d%02d", shortYear, month);
    }

    private static char futuresYearCode(int year) {
        // Year codes cycle every 33 years, with 1996 mapped to '0'.
        return YEAR_CODES.charAt(Math.floorMod(year - 1996, YEAR_CODES.length()));
    }

    public static String kospi200RestCode(String code) {
        if (code == null) return "";
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        // A code already in the form 101, year character, two-digit month is returned unchanged.
        if (normalized.matches("101[A-Z0-9][0-9]{2}")) return normalized;
        if (!normalized.matches("A0[0-9]{4}")) return "";
        // A01406 gives year 2024 and month 6, year-code index 28, and so 101V06. Months outside 1
        // to 12 give an empty string.
        int year = 2010 + Integer.parseInt(normalized.substring(2, 4));
        int month = Integer.parseInt(normalized.substring(4, 6));
        char yearCode = futuresYearCode(year);
        return yearCode != 0 && month >= 1 && month <= 12
                ? String.format(Locale.ROOT, "101%c%02d", yearCode, month) : "";
    }

    public static String kospi200RealtimeCode(String code) {
        String rest = kospi200RestCode(code);
        if (rest.isEmpty()) return "";
        int month = Integer.parseInt(rest.substring(4, 6));
        // Months 1 to 9 become their digit ('0' + month) and 10 to 12 become 'A' to 'C' (55 +
        // month), so 101V06 gives 101V6000.
        char monthCode = (char) (month <= 9 ? 48 + month : 55 + month);
        return rest.substring(0, 4) + monthCode + "000";
    }
}
