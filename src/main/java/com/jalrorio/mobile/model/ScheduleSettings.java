/*
 * Holds the on/off switches and HH:mm times for the operation, auto-trade and stop schedule, with
 * helpers that parse times and compute trigger moments in Seoul time. Every stored time passes
 * through normalize, so each field is a zero-padded HH:mm string. That fixed width is what lets
 * hasValidStopOrder compare times as plain strings. nextWeekdayTrigger turns a time into the epoch
 * millisecond of its next weekday occurrence.
 */
package com.jalrorio.mobile.model;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class ScheduleSettings {
    public static final String DEFAULT_OPERATION_TIME = "09:00";
    public static final String DEFAULT_AUTO_TRADE_TIME = "09:05";
    public static final String DEFAULT_STOP_TIME = "15:30";

    /** Fixed intraday reevaluation times (HH:mm). */
    public static final String[] INTRADAY_REEVALUATION_TIMES = {
            "09:30", "10:30", "12:30", "13:30", "14:30", "15:00"
    };

    public final boolean operationEnabled;
    public final boolean autoTradeEnabled;

    /** 장중 정기 시점 재평가 여부. */
    public final boolean intradayReevaluationEnabled;
    public final String operationTime;
    public final String autoTradeTime;

    /** 스톱 시각 적용 여부. */
    public final boolean stopEnabled;
    public final String stopTime;
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    public ScheduleSettings(boolean operationEnabled, boolean autoTradeEnabled,
                            boolean intradayReevaluationEnabled,
                            String operationTime, String autoTradeTime) {
        // The stop is disabled and its time set to DEFAULT_STOP_TIME.
        this(operationEnabled, autoTradeEnabled, intradayReevaluationEnabled, operationTime, autoTradeTime,
                false, DEFAULT_STOP_TIME);
    }

    public ScheduleSettings(boolean operationEnabled, boolean autoTradeEnabled,
                            boolean intradayReevaluationEnabled,
                            String operationTime, String autoTradeTime,
                            boolean stopEnabled, String stopTime) {
        this.operationEnabled = operationEnabled;
        this.autoTradeEnabled = autoTradeEnabled;
        this.intradayReevaluationEnabled = intradayReevaluationEnabled;
        this.operationTime = normalize(operationTime, DEFAULT_OPERATION_TIME);
        this.autoTradeTime = normalize(autoTradeTime, DEFAULT_AUTO_TRADE_TIME);
        this.stopEnabled = stopEnabled;
        this.stopTime = normalize(stopTime, DEFAULT_STOP_TIME);
    }

    public static ScheduleSettings defaults() {
        // Everything is off, with the default operation and auto-trade times and, through the
        // shorter constructor, the default stop time.
        return new ScheduleSettings(false, false, false, DEFAULT_OPERATION_TIME, DEFAULT_AUTO_TRADE_TIME);
    }

    /**
     * A null, blank or unparseable value falls back. A valid value is reformatted, so " 09:05 " is
     * stored as "09:05".
     */
    public static String normalize(String value, String fallback) {
        String raw = value == null ? "" : value.trim();
        try {
            return LocalTime.parse(raw, FORMATTER).format(FORMATTER);
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    public static boolean isValid(String value) {
        try {
            LocalTime.parse(value == null ? "" : value.trim(), FORMATTER);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** 스톱 시각은 활성화된 자동주문·운영 시각보다 늦어야 한다. */
    public boolean hasValidStopOrder() {
        // A time is checked against the stop only when its schedule is enabled. With operation
        // disabled, a stop of "09:00" fails against auto-trade enabled at "09:05", but passes when
        // auto-trade is disabled.
        return !stopEnabled
                || ((!autoTradeEnabled || stopTime.compareTo(autoTradeTime) > 0)
                && (!operationEnabled || stopTime.compareTo(operationTime) > 0));
    }

    public boolean pastStopTime(ZonedDateTime seoulNow) {
        // Converts the argument to Seoul time before comparing, so the result does not depend on
        // the argument's zone. Reaching the stop minute exactly counts as past.
        return stopEnabled
                && !seoulNow.withZoneSameInstant(ZoneId.of("Asia/Seoul")).toLocalTime()
                .isBefore(LocalTime.parse(stopTime));
    }

    public static int hour(String value) {
        // Unparseable input reads as DEFAULT_OPERATION_TIME, so hour(null) is 9 and minute(null)
        // is 0.
        return LocalTime.parse(normalize(value, DEFAULT_OPERATION_TIME), FORMATTER).getHour();
    }

    public static int minute(String value) {
        return LocalTime.parse(normalize(value, DEFAULT_OPERATION_TIME), FORMATTER).getMinute();
    }

    public static long nextWeekdayTrigger(String time, ZonedDateTime now) {
        // The calculation runs in Seoul local time, but the result is an absolute
        // epoch-millisecond instant.
        ZonedDateTime seoulNow = now.withZoneSameInstant(ZoneId.of("Asia/Seoul"));
        LocalTime trigger = LocalTime.parse(normalize(time, DEFAULT_OPERATION_TIME), FORMATTER);
        ZonedDateTime next = seoulNow.toLocalDate().atTime(trigger).atZone(seoulNow.getZone());
        // A trigger equal to now is pushed to the next day, so a call made exactly at the trigger
        // never returns the current instant.
        if (!next.isAfter(seoulNow)) next = next.plusDays(1);
        // Weekends are skipped. A call at 15:00 on a Friday for "09:00" yields the following
        // Monday at 09:00 in Seoul.
        while (next.getDayOfWeek() == DayOfWeek.SATURDAY || next.getDayOfWeek() == DayOfWeek.SUNDAY) {
            next = next.plusDays(1);
        }
        return next.toInstant().toEpochMilli();
    }
}
