/*
 * Holds one overnight market reading as twelve Quote slots plus a source text and an update time,
 * all fixed at construction. Each Quote carries a value, a change rate, a quote time and optional
 * error, series, symbol and instrument texts. Those optional texts and the snapshot source become
 * empty strings when null. quotes() lists the slots in a fixed order, and availableCount counts
 * the non-null slots whose value is finite and positive.
 */
package com.jalrorio.mobile.model;

/** Immutable snapshot of overnight market quotes. */
public final class NightMarketSnapshot {
    /**
     * A missing reading is marked by a non-positive or non-finite value, not by error text. key
     * and label are stored as given and may be null.
     */
    public static final class Quote {
        public final String key;
        public final String label;
        public final double value;
        public final double changeRate;
        public final long quotedAt;
        public final String error;
        public final String series;
        public final String symbol;
        public final String instrument;

        /**
         * Delegates with empty symbol and instrument; the six-argument form below also leaves
         * series empty.
         */
        public Quote(String key, String label, double value, double changeRate,
                     long quotedAt, String error, String series) {
            this(key, label, value, changeRate, quotedAt, error, series, "", "");
        }

        public Quote(String key, String label, double value, double changeRate,
                     long quotedAt, String error, String series, String symbol,
                     String instrument) {
            this.key = key;
            this.label = label;
            this.value = value;
            this.changeRate = changeRate;
            this.quotedAt = quotedAt;
            this.error = error == null ? "" : error;
            this.series = series == null ? "" : series;
            this.symbol = symbol == null ? "" : symbol;
            this.instrument = instrument == null ? "" : instrument;
        }

        public Quote(String key, String label, double value, double changeRate,
                     long quotedAt, String error) {
            this(key, label, value, changeRate, quotedAt, error, "");
        }

        public boolean available() {
            // NaN, infinities, zero and negatives all count as unavailable. A quote can therefore
            // be available while its error text is non-empty.
            return Double.isFinite(value) && value > 0;
        }

        public static Quote unavailable(String key, String label, String error) {
            // The NaN value guarantees that available() is false for the result.
            return new Quote(key, label, Double.NaN, 0.0, 0L, error);
        }
    }

    public final Quote kospi200;
    public final Quote nasdaq100;
    public final Quote nasdaqSpot;
    public final Quote sp500;
    public final Quote sp500Spot;
    public final Quote dowSpot;
    public final Quote usdKrw;
    public final Quote oil;
    public final Quote gold;
    public final Quote silver;
    public final Quote copper;
    public final Quote us10y;
    public final String source;
    public final long updatedAt;

    public NightMarketSnapshot(Quote kospi200, Quote nasdaq100, Quote nasdaqSpot,
                               Quote sp500, Quote sp500Spot, Quote dowSpot,
                               Quote usdKrw,
                               Quote oil, Quote gold, Quote silver, Quote copper,
                               Quote us10y, String source, long updatedAt) {
        this.kospi200 = kospi200;
        this.nasdaq100 = nasdaq100;
        this.nasdaqSpot = nasdaqSpot;
        this.sp500 = sp500;
        this.sp500Spot = sp500Spot;
        this.dowSpot = dowSpot;
        this.usdKrw = usdKrw;
        this.oil = oil;
        this.gold = gold;
        this.silver = silver;
        this.copper = copper;
        this.us10y = us10y;
        this.source = source == null ? "" : source;
        this.updatedAt = updatedAt;
    }

    public Quote[] quotes() {
        // The order runs from kospi200 first to us10y last, and slots may be null.
        return new Quote[] {kospi200, nasdaq100, nasdaqSpot, sp500, sp500Spot,
                            dowSpot, usdKrw,
                            oil, gold, silver, copper, us10y};
    }

    public int availableCount() {
        int count = 0;
        for (Quote quote : quotes()) {
            // Null slots are skipped, so they count as unavailable instead of throwing.
            if (quote != null && quote.available()) count++;
        }
        return count;
    }
}
