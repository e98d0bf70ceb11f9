package app.market;

public final class StockInfo {
        public final long timestamp;
        public final long lastModified;
        public final long size;
        public final String description;
        public final boolean active;
        public final String code;
        public final String name;

        public StockInfo(long j, long j2, long j3, String str, String str2, String str3, boolean z) {
            timestamp = j;
            lastModified = j2;
            size = j3;
            // A null description is stored as an empty string, but code and name are kept as given
            // and may be null.
            description = str == null ? "" : str;
            active = z;
            code = str2;
            name = str3;
        }

        public static StockInfo withCodeAndName(String code, String name) {
            return new StockInfo(0L, 0L, 0L, "", name, code, false);
        }
    }
