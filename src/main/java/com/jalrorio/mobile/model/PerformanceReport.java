/*
 * Holds an immutable summary of realised trading results for one calendar period, together with
 * static helpers for period start dates and sub-period buckets. To build Bucket rows, a caller
 * takes the period's first day from startDate and a unit from defaultBucketUnit. For each bucket
 * start it then calls bucketEnd and bucketLabel. Trade, Breakdown and Bucket are value rows. The
 * report copies the lists it is given into unmodifiable lists, so later changes to the caller's
 * lists do not show.
 */
package com.jalrorio.mobile.model;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PerformanceReport {
    public enum Period {
        DAY("일"), WEEK("주"), MONTH("월"), QUARTER("분기"), HALF("반기"), YEAR("년");

        public final String label;

        Period(String label) {
            this.label = label;
        }
    }

    public enum BucketUnit {
        NONE, DAY, WEEK, MONTH, YEAR;

        /**
         * Steps to the next finer unit when drilling down: YEAR to MONTH, MONTH to WEEK, WEEK to
         * DAY. DAY and NONE both give NONE.
         */
        public BucketUnit next() {
            if (this == YEAR) return MONTH;
            if (this == MONTH) return WEEK;
            if (this == WEEK) return DAY;
            return NONE;
        }
    }

    public static final class Trade {
        public final String occurredAt;
        public final String ticker;
        public final String name;
        public final String sector;
        public final long quantity;
        public final long buyPrice;
        public final long sellPrice;
        public final long profitLoss;
        public final double returnRate;
        public final boolean costBasisConfirmed;
        public final String statusLabel;
        public final String exitReason;
        public final String origin;

        /**
         * The shorter constructors chain down to the full one. They mark the cost basis as
         * confirmed and choose the status label by the sign of profitLoss: negative, positive or
         * zero. exitReason defaults to an empty string and origin to "출처 미확인".
         */
        public Trade(String occurredAt, String ticker, String name, String sector, long quantity,
                     long buyPrice, long sellPrice, long profitLoss, double returnRate, String exitReason) {
            this(occurredAt, ticker, name, sector, quantity, buyPrice, sellPrice, profitLoss, returnRate,
                    true, profitLoss < 0 ? "손실 실현" : profitLoss > 0 ? "수익 실현" : "본전", exitReason);
        }

        public Trade(String occurredAt, String ticker, String name, String sector, long quantity,
                     long buyPrice, long sellPrice, long profitLoss, double returnRate) {
            this(occurredAt, ticker, name, sector, quantity, buyPrice, sellPrice, profitLoss, returnRate,
                    true, profitLoss < 0 ? "손실 실현" : profitLoss > 0 ? "수익 실현" : "본전");
        }

        public Trade(String occurredAt, String ticker, String name, String sector, long quantity,
                     long buyPrice, long sellPrice, long profitLoss, double returnRate,
                     boolean costBasisConfirmed, String statusLabel) {
            this(occurredAt, ticker, name, sector, quantity, buyPrice, sellPrice, profitLoss, returnRate,
                    costBasisConfirmed, statusLabel, "");
        }

        public Trade(String occurredAt, String ticker, String name, String sector, long quantity,
                     long buyPrice, long sellPrice, long profitLoss, double returnRate,
                     boolean costBasisConfirmed, String statusLabel, String exitReason) {
            this(occurredAt, ticker, name, sector, quantity, buyPrice, sellPrice, profitLoss, returnRate,
                    costBasisConfirmed, statusLabel, exitReason, "출처 미확인");
        }

        public Trade(String occurredAt, String ticker, String name, String sector, long quantity,
                     long buyPrice, long sellPrice, long profitLoss, double returnRate,
                     boolean costBasisConfirmed, String statusLabel, String exitReason, String origin) {
            this.occurredAt = occurredAt;
            this.ticker = ticker;
            this.name = name;
            this.sector = sector;
            this.quantity = quantity;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.profitLoss = profitLoss;
            this.returnRate = returnRate;
            this.costBasisConfirmed = costBasisConfirmed;
            // Only statusLabel is replaced when null; origin and the other strings are stored
            // exactly as passed.
            this.statusLabel = statusLabel == null ? "" : statusLabel;
            // exitReason is stored in the form TradeExitReason.display returns, not as passed.
            this.exitReason = TradeExitReason.display(exitReason);
            this.origin = origin;
        }
    }

    public static final class Breakdown {
        public final String label;
        public final long profitLoss;
        public final int trades;

        public Breakdown(String label, long profitLoss, int trades) {
            this.label = label;
            this.profitLoss = profitLoss;
            this.trades = trades;
        }
    }

    public static final class Bucket {
        public final String label;
        public final String fromDate;
        public final String toDate;
        public final long profitLoss;
        public final int trades;

        public Bucket(String label, String fromDate, String toDate, long profitLoss, int trades) {
            this.label = label;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.profitLoss = profitLoss;
            this.trades = trades;
        }
    }

    public final Period period;
    public final String fromDate;
    public final String toDate;
    public final long totalProfitLoss;
    public final long grossProfit;
    public final long grossLoss;
    public final int wins;
    public final int losses;
    public final int tradeCount;
    public final int unmatchedSellCount;
    public final List<Breakdown> byTicker;
    public final List<Breakdown> bySector;
    public final List<Trade> trades;
    public final BucketUnit bucketUnit;
    public final List<Bucket> buckets;

    public PerformanceReport(Period period, String fromDate, String toDate, long totalProfitLoss,
                             long grossProfit, long grossLoss, int wins, int losses, int tradeCount,
                             int unmatchedSellCount, List<Breakdown> byTicker,
                             List<Breakdown> bySector, List<Trade> trades, BucketUnit bucketUnit,
                             List<Bucket> buckets) {
        this.period = period;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.totalProfitLoss = totalProfitLoss;
        this.grossProfit = grossProfit;
        this.grossLoss = grossLoss;
        this.wins = wins;
        this.losses = losses;
        this.tradeCount = tradeCount;
        this.unmatchedSellCount = unmatchedSellCount;
        // Each list argument must be non-null, because the ArrayList copy constructor throws
        // NullPointerException on null.
        this.byTicker = Collections.unmodifiableList(new ArrayList<>(byTicker));
        this.bySector = Collections.unmodifiableList(new ArrayList<>(bySector));
        this.trades = Collections.unmodifiableList(new ArrayList<>(trades));
        // A null bucketUnit is stored as NONE, so readers can compare it without a null check.
        this.bucketUnit = bucketUnit == null ? BucketUnit.NONE : bucketUnit;
        this.buckets = Collections.unmodifiableList(new ArrayList<>(buckets));
    }

    public PerformanceReport(Period period, String fromDate, String toDate, long totalProfitLoss,
                             long grossProfit, long grossLoss, int wins, int losses, int tradeCount,
                             int unmatchedSellCount, List<Breakdown> byTicker,
                             List<Breakdown> bySector, List<Trade> trades) {
        // Builds a report with no bucket breakdown: unit NONE and an empty bucket list.
        this(period, fromDate, toDate, totalProfitLoss, grossProfit, grossLoss, wins, losses, tradeCount,
                unmatchedSellCount, byTicker, bySector, trades, BucketUnit.NONE, Collections.emptyList());
    }

    /**
     * Gives a percentage from 0 to 100 over wins and losses only; tradeCount is not used. For
     * example, 3 wins and 1 loss give 75.0. With no wins or losses the result is 0.0 instead of a
     * division by zero.
     */
    public double winRate() {
        int total = wins + losses;
        return total == 0 ? 0.0 : (wins * 100.0 / total);
    }

    /**
     * DAY has no finer split and gets NONE. WEEK splits by day, MONTH by week, and quarter, half
     * and year by month. YEAR is never returned here.
     */
    public static BucketUnit defaultBucketUnit(Period period) {
        if (period == Period.WEEK) return BucketUnit.DAY;
        if (period == Period.MONTH) return BucketUnit.WEEK;
        if (period == Period.QUARTER || period == Period.HALF || period == Period.YEAR) {
            return BucketUnit.MONTH;
        }
        return BucketUnit.NONE;
    }

    public static String bucketLabel(BucketUnit unit, LocalDate date, boolean includeYear) {
        if (unit == BucketUnit.DAY) return date.getMonthValue() + "월 " + date.getDayOfMonth() + "일";
        if (unit == BucketUnit.WEEK) {
            // Weeks are fixed seven-day blocks counted from day 1, not calendar weeks. Days 1 to 7
            // are week 1, day 15 gives 14/7+1 = 3, and days 29 to 31 form week 5.
            int week = (date.getDayOfMonth() - 1) / 7 + 1;
            return date.getMonthValue() + "월 " + week + "주";
        }
        if (unit == BucketUnit.MONTH) {
            // When includeYear is set, the year is put in front of the month.
            return (includeYear ? date.getYear() + "년 " : "") + date.getMonthValue() + "월";
        }
        if (unit == BucketUnit.YEAR) return date.getYear() + "년";
        // NONE, and also a null unit, gives an empty label.
        return "";
    }

    /**
     * bucketStart is taken as a bucket's first day. The end is clipped to periodEnd, so the last
     * bucket never runs past the period.
     */
    public static LocalDate bucketEnd(BucketUnit unit, LocalDate bucketStart, LocalDate periodEnd) {
        LocalDate end = bucketStart;
        if (unit == BucketUnit.WEEK) {
            int week = (bucketStart.getDayOfMonth() - 1) / 7 + 1;
            // Ends the seven-day block that holds bucketStart, capped at the month's length. A
            // start on day 29 is week 5, so its end of day 35 is cut to day 30 in a 30-day month.
            end = bucketStart.withDayOfMonth(Math.min(bucketStart.lengthOfMonth(), week * 7));
        } else if (unit == BucketUnit.MONTH) {
            end = bucketStart.withDayOfMonth(bucketStart.lengthOfMonth());
        } else if (unit == BucketUnit.YEAR) {
            end = LocalDate.of(bucketStart.getYear(), 12, 31);
        }
        // DAY and NONE skip every branch, so their end equals their start before clipping.
        return end.isAfter(periodEnd) ? periodEnd : end;
    }

    public static LocalDate startDate(Period period, LocalDate reference) {
        if (period == Period.DAY) return reference;
        // Weeks begin on Monday; a Monday reference returns itself.
        if (period == Period.WEEK) return reference.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        if (period == Period.MONTH) return reference.withDayOfMonth(1);
        if (period == Period.QUARTER) {
            // Finds the first month of the quarter. Month 8 gives (7/3)*3+1 = 7.
            int month = ((reference.getMonthValue() - 1) / 3) * 3 + 1;
            return LocalDate.of(reference.getYear(), month, 1);
        }
        if (period == Period.HALF) {
            return LocalDate.of(reference.getYear(), reference.getMonthValue() <= 6 ? 1 : 7, 1);
        }
        // YEAR, and also a null period, falls through to January 1.
        return LocalDate.of(reference.getYear(), 1, 1);
    }

}
