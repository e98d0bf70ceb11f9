/*
 * Decides from the local calendar alone whether a date can be a KRX trading day: weekends and the
 * fixed closed-date set are rejected, and localStatus wraps that answer with a reason text in a
 * TradingDayStatus.
 */
package com.jalrorio.mobile.model;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 보수적인 로컬 KRX 휴장일 목록. 목록에 없는 날짜는 주말이 아니면 거래 가능일로 본다. */
public final class KoreaTradingCalendar {
    /**
     * Covers one calendar year only, so any weekday outside it, or missing from it, counts as
     * open.
     */
    private static final Set<LocalDate> KNOWN_CLOSED = new HashSet<>(Arrays.asList(
            LocalDate.of(2026, 1, 1), LocalDate.of(2026, 2, 16), LocalDate.of(2026, 2, 17),
            LocalDate.of(2026, 2, 18), LocalDate.of(2026, 3, 2), LocalDate.of(2026, 5, 1),
            LocalDate.of(2026, 5, 5),
            LocalDate.of(2026, 5, 25), LocalDate.of(2026, 6, 3), LocalDate.of(2026, 8, 17),
            LocalDate.of(2026, 9, 24), LocalDate.of(2026, 9, 25), LocalDate.of(2026, 10, 5),
            LocalDate.of(2026, 10, 9), LocalDate.of(2026, 12, 25), LocalDate.of(2026, 12, 31)));

    private KoreaTradingCalendar() {}

    public static boolean isPotentialTradingDay(LocalDate date) {
        // A null date counts as closed, so localStatus still returns a status, with a null date.
        if (date == null) return false;
        DayOfWeek weekday = date.getDayOfWeek();
        return weekday != DayOfWeek.SATURDAY && weekday != DayOfWeek.SUNDAY
                && !KNOWN_CLOSED.contains(date);
    }

    public static TradingDayStatus localStatus(LocalDate date) {
        boolean open = isPotentialTradingDay(date);
        String reason = open ? "평일 거래 가능일" : "주말·공휴일·거래소 휴장일";
        return new TradingDayStatus(date, open, true, "LOCAL_KRX_CALENDAR", reason);
    }
}
