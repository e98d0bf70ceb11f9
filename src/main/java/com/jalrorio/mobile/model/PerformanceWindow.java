/*
 * Computes the date range of one report period, clamped so it never goes past the latest trade
 * date. It also finds the start of neighbouring periods for paging.
 */
package com.jalrorio.mobile.model;

import java.time.LocalDate;

public final class PerformanceWindow {
    public final PerformanceReport.Period period;
    public final LocalDate from;
    public final LocalDate to;

    public PerformanceWindow(PerformanceReport.Period period, LocalDate requestedFrom,
                             LocalDate latestTradeDate) {
        this.period = period;
        // A missing or future requested date falls back to the latest trade date before it is
        // snapped to the period start.
        LocalDate selected = requestedFrom == null || requestedFrom.isAfter(latestTradeDate)
                ? latestTradeDate : requestedFrom;
        this.from = PerformanceReport.startDate(period, selected);
        // The end is the day before the next period starts, so a quarter starting in April ends on
        // the last day of June. It is then clipped to latestTradeDate.
        LocalDate end = advance(from, 1).minusDays(1);
        this.to = end.isAfter(latestTradeDate) ? latestTradeDate : end;
    }

    private LocalDate advance(LocalDate date, int amount) {
        switch (period) {
            case DAY:
                return date.plusDays(amount);
            case WEEK:
                return date.plusWeeks(amount);
            case MONTH:
                return date.plusMonths(amount);
            case QUARTER:
                return date.plusMonths(amount * 3L);
            case HALF:
                return date.plusMonths(amount * 6L);
            case YEAR:
            default:
                return date.plusYears(amount);
        }
    }

    /**
     * A direction of -1 gives the previous period's start and +1 the next. The result is not
     * clamped.
     */
    public LocalDate adjacent(int direction) {
        return advance(from, direction);
    }

    /**
     * Forward paging is allowed while the next period begins on or before the latest trade date.
     */
    public boolean canGoForward(LocalDate latestTradeDate) {
        return !adjacent(1).isAfter(latestTradeDate);
    }
}
