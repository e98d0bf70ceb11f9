package app.market;

public final class StockInfo {
        public final long individual;
        public final long foreign;
        public final long institution;
        public final String date;
        public final boolean available;
        public final String source;
        public final String error;

        public StockInfo(long individual, long foreign, long institution, String date, String source, String error, boolean available) {
            this.individual = individual;
            this.foreign = foreign;
            this.institution = institution;
            // A null date is stored as an empty string, but source and error are kept as given
            // and may be null.
            this.date = date == null ? "" : date;
            this.available = available;
            this.source = source;
            this.error = error;
        }

        public static StockInfo withErrorAndSource(String error, String source) {
            return new StockInfo(0L, 0L, 0L, "", source, error, false);
        }
    }
