/*
 * Immutable record of one scanned stock, read by RecommendationPolicy. The main constructor
 * normalizes its inputs: the market cap goes through MarketValue, the intraday high and low are
 * clamped and ordered, the sector is trimmed, and the listing market is mapped to a fixed code.
 * The shorter constructors fill the sector, listing market and day's range with empty or zero
 * values.
 */
package com.jalrorio.mobile.model;

public final class ScanResult {
    public final String ticker;
    public final String name;
    public final long price;
    public final double changeRate;
    public final long volume;
    /**
     * RecommendationPolicy.isInvestmentGrade rejects rows whose tradingValue is zero or less.
     */
    public final long tradingValue;
    /**
     * Stored after MarketValue.normalizeMarketCapWon and compared in won against
     * RecommendationPolicy.MIN_CANDIDATE_MARKET_CAP_WON.
     */
    public final long marketCap;

    /** 일중 고가. 미상이면 0이다. */
    public final long todayHighPrice;

    /** 일중 저가. 미상이면 0이다. */
    public final long todayLowPrice;
    /**
     * RecommendationPolicy compares this against thresholds from 35 to 70, and its candidate check
     * rejects non-finite scores.
     */
    public final double score;
    /**
     * RecommendationPolicy matches this by exact string. It may be null, because the constructor
     * stores it as given.
     */
    public final String bucket;
    public final String reason;

    /** 업종명. 없으면 빈 문자열이다. */
    public final String sector;

    /** KOSPI/KOSDAQ 상장시장. 미상은 빈 문자열이다. */
    public final String listingMarket;

    public static String normalizeListingMarket(String value) {
        // After trimming, English codes match in any case and the Korean names match exactly. Null
        // and anything else become the empty string, which listingMarketLabel shows as "시장 미확인".
        String raw = value == null ? "" : value.trim();
        if ("KOSPI".equalsIgnoreCase(raw) || "코스피".equals(raw)) return "KOSPI";
        if ("KOSDAQ".equalsIgnoreCase(raw) || "코스닥".equals(raw)) return "KOSDAQ";
        return "";
    }

    public String listingMarketLabel() {
        if ("KOSPI".equals(listingMarket)) return "코스피";
        if ("KOSDAQ".equals(listingMarket)) return "코스닥";
        return "시장 미확인";
    }

    public ScanResult(String ticker, String name, long price, double changeRate, long volume,
                      long tradingValue, long marketCap, long todayHighPrice, long todayLowPrice,
                      double score, String bucket, String reason, String sector) {
        this(ticker, name, price, changeRate, volume, tradingValue, marketCap,
                todayHighPrice, todayLowPrice, score, bucket, reason, sector, "");
    }

    public ScanResult(String ticker, String name, long price, double changeRate, long volume,
                      long tradingValue, long marketCap, long todayHighPrice, long todayLowPrice,
                      double score, String bucket, String reason, String sector,
                      String listingMarket) {
        this.ticker = ticker;
        this.name = name;
        this.price = price;
        this.changeRate = changeRate;
        this.volume = volume;
        this.tradingValue = tradingValue;
        this.marketCap = MarketValue.normalizeMarketCapWon(marketCap);
        long high = Math.max(0L, todayHighPrice);
        long low = Math.max(0L, todayLowPrice);
        // A reversed pair is swapped only when both sides are known. If either is 0, both are kept
        // as given, so a high of 0 and a low of 5,000 stay that way.
        if (high > 0L && low > 0L && low > high) {
            long previousHigh = high;
            high = low;
            low = previousHigh;
        }
        this.todayHighPrice = high;
        this.todayLowPrice = low;
        this.score = score;
        this.bucket = bucket;
        this.reason = reason;
        // Null becomes the empty string, matching the field's documented empty default.
        this.sector = sector == null ? "" : sector.trim();
        this.listingMarket = normalizeListingMarket(listingMarket);
    }

    /** 업종 정보 없이 생성한다. */
    public ScanResult(String ticker, String name, long price, double changeRate, long volume,
                      long tradingValue, long marketCap, long todayHighPrice, long todayLowPrice,
                      double score, String bucket, String reason) {
        this(ticker, name, price, changeRate, volume, tradingValue, marketCap,
                todayHighPrice, todayLowPrice, score, bucket, reason, "");
    }

    /** 일중 고가·저가 없이 생성한다. */
    public ScanResult(String ticker, String name, long price, double changeRate, long volume,
                      long tradingValue, long marketCap, double score, String bucket, String reason) {
        // Also leaves the sector and listing market empty.
        this(ticker, name, price, changeRate, volume, tradingValue, marketCap, 0L, 0L,
                score, bucket, reason, "");
    }
}
