/*
 * Maps a moment to the trading phase of the Korean KRX exchange and the NXT venue in Seoul time.
 * From that phase it derives the auto-trading, manual-order and monitoring windows, the quote
 * market codes and the order routing. Methods without a time argument read the system clock
 * through now(); the *At variants take any instant and convert it to Seoul, so they also work with
 * fixed times. Only Saturday and Sunday count as closed days, and time ranges include their start
 * and exclude their end.
 */
package com.jalrorio.mobile.model;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Korean KRX/NXT session schedules for manual orders and automatic execution. */
public final class KoreaMarketSession {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    public enum Phase {
        CLOSED("장 종료"),
        NXT_PRE("NXT 프리마켓"),
        OPENING_TRANSITION("시가 전환"),
        KRX_ONLY("KRX 정규장"),
        SOR_MAIN("KRX·NXT 메인마켓"),
        KRX_CLOSE_AUCTION("KRX 종가 단일가"),
        NXT_AFTER_RECEPTION("NXT 애프터 주문접수"),
        NXT_AFTER("NXT 애프터마켓"),
        BOTH_AFTER("KRX·NXT 애프터마켓");
        public final String label;
        Phase(String label) { this.label = label; }
    }

    private KoreaMarketSession() {}

    public static ZonedDateTime now() { return ZonedDateTime.now(SEOUL); }
    public static Phase current() { return phaseAt(now()); }

    public static Phase phaseAt(ZonedDateTime zonedDateTime) {
        // Converting first means an instant given in any zone is judged by Seoul wall-clock time.
        ZonedDateTime seoul = zonedDateTime.withZoneSameInstant(SEOUL);
        DayOfWeek day = seoul.getDayOfWeek();
        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) return Phase.CLOSED;
        LocalTime time = seoul.toLocalTime();
        // Checks run from earliest to latest over half-open ranges, so 08:50:00 is
        // OPENING_TRANSITION and 15:30:00 is NXT_AFTER_RECEPTION. Times before 08:00 and from
        // 20:00 fall through to CLOSED.
        if (within(time, 8, 0, 8, 50)) return Phase.NXT_PRE;
        if (within(time, 8, 50, 9, 0)) return Phase.OPENING_TRANSITION;
        // KRX opens at 09:00:00; the first 30 SOR seconds remain KRX-only.
        if (!time.isBefore(LocalTime.of(9, 0)) && time.isBefore(LocalTime.of(9, 0, 30))) return Phase.KRX_ONLY;
        // Starts at 09:00:30, right where the KRX-only window ends.
        if (within(time, 9, 0, 30, 15, 20)) return Phase.SOR_MAIN;
        if (within(time, 15, 20, 15, 30)) return Phase.KRX_CLOSE_AUCTION;
        if (within(time, 15, 30, 15, 40)) return Phase.NXT_AFTER_RECEPTION;
        if (within(time, 15, 40, 16, 0)) return Phase.NXT_AFTER;
        if (within(time, 16, 0, 20, 0)) return Phase.BOTH_AFTER;
        return Phase.CLOSED;
    }

    /** True for NXT pre-market, the regular session, and the after-market sessions. */
    public static boolean isAutoTradingWindow() {
        Phase phase = current();
        // Leaves out the opening transition, the close auction and the NXT after-market reception
        // window.
        return phase == Phase.NXT_PRE || phase == Phase.KRX_ONLY || phase == Phase.SOR_MAIN
                || phase == Phase.NXT_AFTER || phase == Phase.BOTH_AFTER;
    }

    /** Includes 15:20-15:30 KRX close-auction order receipt. */
    public static boolean isManualOrderWindow() {
        Phase phase = current();
        return phase == Phase.NXT_PRE || phase == Phase.KRX_ONLY || phase == Phase.SOR_MAIN
                || phase == Phase.KRX_CLOSE_AUCTION || phase == Phase.NXT_AFTER_RECEPTION
                || phase == Phase.NXT_AFTER || phase == Phase.BOTH_AFTER;
    }

    public static boolean isMonitoringWindow() {
        // Any phase but CLOSED counts, so weekdays 08:00 to 20:00 regardless of NXT settings.
        return current() != Phase.CLOSED;
    }

    /** Weekdays 08:00-20:00 with NXT enabled, otherwise 08:50-15:30. */
    public static boolean isMonitoringWindow(boolean nextEnabled) {
        return isMonitoringWindowAt(now(), nextEnabled);
    }

    /** Monitoring window at the given instant, evaluated in Seoul time. */
    public static boolean isMonitoringWindowAt(ZonedDateTime value, boolean nextEnabled) {
        ZonedDateTime seoul = value.withZoneSameInstant(SEOUL);
        DayOfWeek day = seoul.getDayOfWeek();
        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) return false;
        LocalTime time = seoul.toLocalTime();
        LocalTime start = nextEnabled ? LocalTime.of(8, 0) : LocalTime.of(8, 50);
        LocalTime end = nextEnabled ? LocalTime.of(20, 0) : LocalTime.of(15, 30);
        // With NXT off, 15:30:00 is already outside; with NXT on, the window runs to just before
        // 20:00.
        return !time.isBefore(start) && time.isBefore(end);
    }

    /** True on weekends, before 08:00, or from the session close on; the caller supplies NXT preference. */
    public static boolean isScheduleCompletionWindow(boolean nextEnabled) {
        return isScheduleCompletionWindowAt(now(), nextEnabled);
    }

    // True on weekends, before 08:00, or from one minute before the session close on.
    public static boolean isOrderCleanupWindow(boolean nextEnabled) {
        return isOrderCleanupWindowAt(now(), nextEnabled);
    }
    public static boolean isOrderCleanupWindowAt(ZonedDateTime value, boolean nextEnabled) {
        ZonedDateTime s = value.withZoneSameInstant(SEOUL);
        if (s.getDayOfWeek() == DayOfWeek.SATURDAY || s.getDayOfWeek() == DayOfWeek.SUNDAY) return true;
        LocalTime t = s.toLocalTime();
        if (t.isBefore(LocalTime.of(8, 0))) return true;
        LocalTime close = nextEnabled ? LocalTime.of(20, 0) : LocalTime.of(15, 30);
        // Opens one minute before the close (from 15:29 with NXT off, from 19:59 with it on) and
        // also covers all of 00:00 to 08:00.
        return !t.isBefore(close.minusMinutes(1));
    }
    public static boolean isScheduleCompletionWindowAt(ZonedDateTime value, boolean nextEnabled) {
        ZonedDateTime seoul = value.withZoneSameInstant(SEOUL);
        DayOfWeek day = seoul.getDayOfWeek();
        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) return true;
        LocalTime time = seoul.toLocalTime();
        if (time.isBefore(LocalTime.of(8, 0))) return true;
        LocalTime nominalClose = nextEnabled ? LocalTime.of(20, 0) : LocalTime.of(15, 30);
        // Same as the cleanup window, but starting at the close itself, e.g. 15:30 rather than
        // 15:29.
        return !time.isBefore(nominalClose);
    }

    public static String quotationMarketCode() {
        Phase phase = current();
        // NXT-only phases quote NX, phases where both venues trade quote UN, and all others,
        // including CLOSED and the opening transition, quote J.
        if (phase == Phase.NXT_PRE || phase == Phase.NXT_AFTER_RECEPTION || phase == Phase.NXT_AFTER) {
            return "NX";
        }
        if (phase == Phase.SOR_MAIN || phase == Phase.BOTH_AFTER) return "UN";
        return "J";
    }
    /**
     * rankingMarketCode turns UN into J, and the J+NX universe is used only while quotes come from
     * NX.
     */
    public static String rankingMarketCode() { return "NX".equals(quotationMarketCode()) ? "NX" : "J"; }
    public static String rankingUniverseCode() { return "NX".equals(rankingMarketCode()) ? "J+NX" : "J"; }

    public static OrderRequest.Exchange resolve(OrderRequest.Exchange requested) {
        // An explicit exchange choice is returned unchanged; only null or AUTO is resolved by
        // phase.
        if (requested != null && requested != OrderRequest.Exchange.AUTO) return requested;
        Phase phase = current();
        // BOTH_AFTER routes to NXT here even though quotationMarketCode gives UN for it. Phases
        // not listed, including CLOSED, fall to KRX.
        if (phase == Phase.NXT_PRE || phase == Phase.NXT_AFTER_RECEPTION
                || phase == Phase.NXT_AFTER || phase == Phase.BOTH_AFTER) {
            return OrderRequest.Exchange.NXT;
        }
        if (phase == Phase.SOR_MAIN) return OrderRequest.Exchange.SOR;
        return OrderRequest.Exchange.KRX;
    }

    public static String scheduleSummary() {
        return "NXT 프리 08:00~08:50 · 정규장 09:00~15:30 · NXT 애프터 15:40~20:00 · KRX 애프터 16:00~20:00";
    }

    private static boolean within(LocalTime value, int sh, int sm, int eh, int em) {
        return within(value, sh, sm, 0, eh, em);
    }

    /**
     * The start may carry seconds, while the end is always on the minute; the start is inclusive
     * and the end exclusive.
     */
    private static boolean within(LocalTime value, int sh, int sm, int ss, int eh, int em) {
        LocalTime start = LocalTime.of(sh, sm, ss);
        LocalTime end = LocalTime.of(eh, em);
        return !value.isBefore(start) && value.isBefore(end);
    }
}
