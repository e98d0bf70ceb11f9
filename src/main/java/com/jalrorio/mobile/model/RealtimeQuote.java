package com.jalrorio.mobile.model;

/** Common real-time quote fields. */
public final class RealtimeQuote {
    public final String ticker;
    public final long price;
    public final long change;
    public final double changeRate;
    public final long tradeVolume;
    public final boolean cumulativeVolumeAvailable;
    public final boolean tradingValueAvailable;
    /** 누적거래량; a negative input marks it unavailable and is stored as zero. */
    public final long cumulativeVolume;
    /** 누적거래대금; a negative input marks it unavailable and is stored as zero. */
    public final long tradingValue;
    /**
     * 매도호가 1호가: the lowest displayed ask, or zero when the source did
     * not provide it.
     */
    public final long askPrice;
    /**
     * 매수호가 1호가: the highest displayed bid, or zero when the source did
     * not provide it.
     */
    public final long bidPrice;
    /** 당일고가: aggregate high. 0=unavailable. */
    public final long todayHighPrice;
    /** 당일저가: aggregate low. 0=unavailable. */
    public final long todayLowPrice;
    public final long occurredAt;
    /** Receive time; equal to occurredAt. */
    public final long receivedAt;
    /** Exchange/provider event time, or 0 when the feed did not provide one. */
    public final long sourceAt;
    /** Market code, or empty when not provided. */
    public final String market;
    /** Trading session status, or empty when not provided. */
    public final String sessionStatus;

    public RealtimeQuote(String ticker, long price, long change, double changeRate,
                         long tradeVolume, long cumulativeVolume, long tradingValue,
                         long askPrice, long bidPrice, long todayHighPrice, long todayLowPrice,
                         long occurredAt, String market, long sourceAt,
                         String sessionStatus) {
        // The ticker is trimmed so keys match values trimmed elsewhere.
        this.ticker              = ticker == null ? "" : ticker.trim();
        this.price               = Math.max(0L, price);
        // change and changeRate keep their sign because falls are negative.
        this.change              = change;
        this.changeRate          = changeRate;
        this.tradeVolume         = tradeVolume;
        // Availability is read before clamping, since clamping erases the negative marker.
        this.cumulativeVolumeAvailable = cumulativeVolume >= 0L;
        this.tradingValueAvailable = tradingValue >= 0L;
        this.cumulativeVolume    = Math.max(0L, cumulativeVolume);
        this.tradingValue        = Math.max(0L, tradingValue);
        // Zero here means the quote side was not provided.
        this.askPrice            = Math.max(0L, askPrice);
        this.bidPrice            = Math.max(0L, bidPrice);
        long safeHigh            = Math.max(0L, todayHighPrice);
        long safeLow             = Math.max(0L, todayLowPrice);
        // Malformed broker data must not place the day low above the high.
        if (safeHigh > 0L && safeLow > 0L && safeLow > safeHigh) {
            long swap = safeHigh; safeHigh = safeLow; safeLow = swap;
        }
        this.todayHighPrice      = safeHigh;
        this.todayLowPrice       = safeLow;
        this.occurredAt          = occurredAt;
        // Receive time and occurredAt are the same value, which supersedes compares against
        // sourceAt.
        this.receivedAt          = occurredAt;
        // Ignore source timestamps that lie after the receive time.
        this.sourceAt            = sourceAt <= 0L || sourceAt > occurredAt ? 0L : sourceAt;
        this.market              = market == null ? "" : market;
        this.sessionStatus       = sessionStatus == null ? "" : sessionStatus;
    }

    public RealtimeQuote(String ticker, long price, long change, double changeRate,
                         long tradeVolume, long cumulativeVolume, long tradingValue,
                         long askPrice, long bidPrice, long todayHighPrice, long todayLowPrice,
                         long occurredAt, String market, long sourceAt) {
        this(ticker, price, change, changeRate, tradeVolume, cumulativeVolume, tradingValue,
                askPrice, bidPrice, todayHighPrice, todayLowPrice, occurredAt, market, sourceAt, "");
    }

    public RealtimeQuote(String ticker, long price, long change, double changeRate,
                         long tradeVolume, long cumulativeVolume, long tradingValue,
                         long askPrice, long bidPrice, long todayHighPrice, long todayLowPrice,
                         long occurredAt, String market) {
        this(ticker, price, change, changeRate, tradeVolume, cumulativeVolume, tradingValue,
                askPrice, bidPrice, todayHighPrice, todayLowPrice, occurredAt, market, 0L);
    }

    /** Callers without a day range; zero marks it unavailable. */
    public RealtimeQuote(String ticker, long price, long change, double changeRate,
                         long tradeVolume, long cumulativeVolume, long tradingValue,
                         long askPrice, long bidPrice, long occurredAt, String market) {
        // Day high and low are passed as 0, so both read as unavailable.
        this(ticker, price, change, changeRate, tradeVolume, cumulativeVolume, tradingValue,
                askPrice, bidPrice, 0L, 0L, occurredAt, market);
    }
}
