/*
 * Loads Korean stock market data from remote JSON endpoints and turns it into price candles,
 * ranked listing records and realtime quote records. fetchMarketStocks reads one market's paged
 * listing and merges in codes from listingMaster. When asked, it also repairs incomplete quotes by
 * re-reading pages and polling realtime quotes. loadAllListings joins both markets and ranks them,
 * and fetchQuotesConcurrently runs one MarketDataFetchTask per ticker on a thread pool. Instances
 * share mutable state: the lock and nextRequestNanos space chart requests across threads,
 * rotationCursors and rotationOffset remember where recovery stopped, and marketSnapshots keeps
 * per-market diagnostics for toJson.
 */
package app.market;

import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.NumericExtractor;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.SwitchFunction;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.play_billing.ListingMaster;

import v3.ApiResponse;
import app.lifecycle.NightDataTask;
import app.order.recovery.OrderFilter;
import app.scoring.StockRecord;
import app.text.StringUtils;
import app.ui.LongFieldExtractor;
import app.ui.MarketDataRefresher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketDataService {
    /**
     * Every session, freshness and date check below converts instants to this zone, so the
     * device's own zone never shifts which trading day a timestamp belongs to.
     */
    public static final ZoneId SEOUL_ZONE = ZoneId.of("Asia/Seoul");
    /**
     * Compact eight-digit year-month-day form; it formats chart URL dates and parses "localDate"
     * values after their dashes are removed.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * Guards only nextRequestNanos, so concurrent callers of fetchWithRetry reserve chart request
     * slots one at a time.
     */
    public final Object lock = new Object();
    /**
     * Earliest System.nanoTime value at which the next chart request may start; each reservation
     * in fetchWithRetry pushes it 65 ms past the reserved slot.
     */
    public long nextRequestNanos;
    /**
     * Market name to an Integer start index for pollQuotes; the stored value may equal the list
     * size and is reduced with floorMod when read back.
     */
    public final ConcurrentHashMap rotationCursors = new ConcurrentHashMap();
    /**
     * Market name to the diagnostics JSONObject from the most recent fetchMarketStocks call for
     * that market, written even when no recovery ran.
     */
    public final ConcurrentHashMap marketSnapshots = new ConcurrentHashMap();
    public final cs httpClient = new cs(18);
    /**
     * Supplies the listed code and name pairs that fetchMarketStocks adds when the paged listing
     * lacks them.
     */
    public final NightDataTask listingMaster = new NightDataTask(7, new ListingMaster(8));
    /**
     * Grows by the number of pages re-read in each recovering fetchMarketStocks call; the next
     * call starts its page rotation at this value modulo the candidate page count.
     */
    public int rotationOffset;

    /**
     * The ticker must be six characters, a digit followed by digits or uppercase letters, or
     * exactly seven digits: "12345A" passes and "ABC123" does not. The start date is suffixed 0000
     * and the end date 2359, so both end days are requested whole.
     */
    public static String buildChartUrl(String str, LocalDate localDate, LocalDate localDate2) {
        if (str == null || !str.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
            cs.v("Invalid ticker");
            return null;
        }
        DateTimeFormatter dateTimeFormatter = DATE_FORMAT;
        return "https://api.stock.naver.com/chart/domestic/item/" + str + "/day?startDateTime=" + localDate.format(dateTimeFormatter) + "0000&endDateTime=" + localDate2.format(dateTimeFormatter) + "2359";
    }

    /**
     * Groups rows by day, keeps days inside the inclusive date range and then the newest 320 days.
     * Each day's rows must agree, and the result holds one candle per day in ascending date order.
     */
    public static ArrayList parseDailyCandles(String str, LocalDate localDate, LocalDate localDate2) throws DailyDataMissingException, JSONException {
        // A null body becomes an empty string, which the JSONArray constructor rejects with a
        // JSONException, so null input fails instead of yielding an empty list.
        JSONArray jSONArray = new JSONArray(str == null ? "" : str);
        TreeMap treeMap = new TreeMap();
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(i);
            // Unlike parseCandles, which skips non-object elements, one non-object element here
            // rejects the whole response.
            if (jSONObjectOptJSONObject == null) {
                throw new DailyDataMissingException();
            }
            // With dashes removed the key is fixed-width digits, so the TreeMap's string order is
            // also date order.
            String strReplace = jSONObjectOptJSONObject.optString("localDate").replace("-", "");
            try {
                LocalDate localDateParse = LocalDate.parse(strReplace, DATE_FORMAT);
                // Both range ends are inclusive: a row dated exactly on either bound is kept.
                if (!localDateParse.isBefore(localDate) && !localDateParse.isAfter(localDate2)) {
                    ((JSONArray) treeMap.computeIfAbsent(strReplace, new SwitchFunction(17))).put(jSONObjectOptJSONObject);
                }
            } catch (DateTimeException e) {
                throw new DailyDataMissingException();
            }
        }
        // pollFirstEntry drops the smallest key, which is the oldest day; with 330 days in range
        // the 10 oldest are discarded.
        while (treeMap.size() > Math.max(1, 320)) {
            treeMap.pollFirstEntry();
        }
        ArrayList arrayList = new ArrayList();
        Iterator it = treeMap.values().iterator();
        while (it.hasNext()) {
            // Each day's group is re-serialized and passed through parseCandles, so field and
            // positive-price checks apply to every duplicate row too.
            ArrayList<PriceCandle> candles2 = parseCandles(((JSONArray) it.next()).toString());
            PriceCandle priceCandle = candles2.get(0);
            // Every row of one day must be consistent and identical to the first one
            for (PriceCandle priceCandle2 : candles2) {
                // A row with open 100, close 110 and low 105 fails, because the low is above the
                // smaller of open and close.
                if (priceCandle2.low > Math.min(priceCandle2.open, priceCandle2.close) || priceCandle2.high < Math.max(priceCandle2.open, priceCandle2.close)) {
                    throw new DailyDataMissingException("DAILY_OHLC_INCONSISTENT");
                }
                if (priceCandle2.open != priceCandle.open || priceCandle2.high != priceCandle.high || priceCandle2.low != priceCandle.low || priceCandle2.close != priceCandle.close || priceCandle2.volume != priceCandle.volume) {
                    throw new DailyDataMissingException("DAILY_DUPLICATE_CONFLICT");
                }
            }
            // Only the first row of each day is kept; the checks above guarantee any others are
            // identical to it.
            arrayList.add(priceCandle);
        }
        return arrayList;
    }

    /**
     * DailyDataMissingException and MarketDataResponseException are tested before the IOException
     * branch, and SocketTimeoutException must also come first because it is an IOException and
     * would otherwise map to IO_ERROR. Anything unmatched, such as a JSONException, maps to
     * INVALID_DATA.
     */
    public static String errorCode(Exception exc) {
        return exc instanceof DailyDataMissingException ? ((DailyDataMissingException) exc).message : exc instanceof MarketDataResponseException ? "HTTP_" + ((MarketDataResponseException) exc).statusCode : exc instanceof SocketTimeoutException ? "TIMEOUT" : exc instanceof InterruptedException ? "INTERRUPTED" : exc instanceof IOException ? "IO_ERROR" : exc instanceof IllegalArgumentException ? "INVALID_CODE" : "INVALID_DATA";
    }

    /**
     * True only when the timestamp parses with an offset, shares the Seoul date of j, is not
     * before 09:00 Seoul, and is at most 5 s ahead of j and at most 180 s behind it. With j at
     * 09:05:00, a quote at 09:02:30 (150000 ms old) is fresh and one at 09:01:59 (181000 ms) is
     * not.
     */
    public static boolean isFreshQuoteAt(String str, long j) {
        try {
            OffsetDateTime offsetDateTimeParse = OffsetDateTime.parse(str);
            ZoneId zoneId = SEOUL_ZONE;
            ZonedDateTime zonedDateTimeAtZoneSameInstant = offsetDateTimeParse.atZoneSameInstant(zoneId);
            ZonedDateTime zonedDateTimeAtZone = Instant.ofEpochMilli(j).atZone(zoneId);
            // Age of the quote at time j; a negative value means the quote is stamped after j,
            // which is tolerated down to -5000 ms.
            long jEpochMilli = j - zonedDateTimeAtZoneSameInstant.toInstant().toEpochMilli();
            return zonedDateTimeAtZoneSameInstant.toLocalDate().equals(zonedDateTimeAtZone.toLocalDate()) && !zonedDateTimeAtZoneSameInstant.toLocalTime().isBefore(LocalTime.of(9, 0)) && jEpochMilli >= -5000 && jEpochMilli <= 180000;
        } catch (DateTimeException e) {
            return false;
        }
    }

    /**
     * Commas are stripped and the value rounded with Math.round, so "1,234.5" gives 1235. Null and
     * JSON null stringify to "null", which fails to parse and gives 0, as does any other
     * unparseable value.
     */
    public static long toRoundedLong(Object obj) {
        try {
            return Math.round(Double.parseDouble(String.valueOf(obj).replace(",", "").trim()));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The comparison is strict, and an unparseable time on either side gives false. Callers that
     * replace a record unless the new one is older therefore accept the replacement when times
     * cannot be read.
     */
    public static boolean isTimestampBefore(String str, String str2) {
        try {
            return OffsetDateTime.parse(str).toInstant().isBefore(OffsetDateTime.parse(str2).toInstant());
        } catch (DateTimeException e) {
            return false;
        }
    }

    /**
     * Half-open window from 09:00 up to 09:10 Seoul time on a potential trading day: 09:09:59 is
     * inside and 09:10:00 is not.
     */
    public static boolean isOpeningAuctionWindow(long j) {
        ZonedDateTime zonedDateTimeAtZone = Instant.ofEpochMilli(j).atZone(SEOUL_ZONE);
        return !zonedDateTimeAtZone.toLocalTime().isBefore(LocalTime.of(9, 0)) && zonedDateTimeAtZone.toLocalTime().isBefore(LocalTime.of(9, 10)) && KoreaTradingCalendar.isPotentialTradingDay(zonedDateTimeAtZone.toLocalDate());
    }

    /**
     * Null elements are skipped, but a bad date, an unparseable or fractional number, or a
     * negative volume aborts the whole parse. Each number must be an exact long, so "100.0" is
     * accepted and "100.5" throws inside parseScaledNumber.
     */
    public static ArrayList<PriceCandle> parseCandles(String str) throws DailyDataMissingException, JSONException {
        long j;
        long j2;
        long j3;
        long j4;
        long j5;
        JSONArray jSONArray = new JSONArray(str == null ? "" : str);
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(i);
            if (jSONObjectOptJSONObject != null) {
                String strReplace = jSONObjectOptJSONObject.optString("localDate").replace("-", "");
                try {
                    LocalDate.parse(strReplace, DATE_FORMAT);
                } catch (DateTimeException e2) {
                    throw new DailyDataMissingException();
                }
                try {
                    j2 = parseScaledNumber(1L, jSONObjectOptJSONObject.opt("closePrice"));
                    j3 = parseScaledNumber(1L, jSONObjectOptJSONObject.opt("openPrice"));
                    j4 = parseScaledNumber(1L, jSONObjectOptJSONObject.opt("highPrice"));
                    j5 = parseScaledNumber(1L, jSONObjectOptJSONObject.opt("lowPrice"));
                    // A missing volume reads as 0 and is accepted, while a missing price also
                    // reads as 0 and is rejected below.
                    j = parseScaledNumber(1L, jSONObjectOptJSONObject.opt("accumulatedTradingVolume"));
                    if (j < 0) {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception e) {
                    throw new DailyDataMissingException();
                }
                // Catches prices that were absent or JSON null, since parseScaledNumber returns 0
                // for them rather than throwing.
                if (strReplace.length() == 8 && (j2 <= 0 || j3 <= 0 || j4 <= 0 || j5 <= 0)) {
                    throw new DailyDataMissingException();
                }
                if (strReplace.length() == 8 && j2 > 0 && j3 > 0 && j4 > 0 && j5 > 0) {
                    // Fields are read close first, but the constructor takes open, high, low,
                    // close, volume in that order.
                    arrayList.add(new PriceCandle(strReplace, j3, j4, j5, j2, j));
                }
            }
        }
        return arrayList;
    }

    /**
     * Accepts only rows whose stockEndType is "stock", ignoring case, and whose code matches the
     * ticker pattern. A bad field does not reject the row: its field name goes into reasons and
     * the value becomes -1 or NaN. j is the reference time stored in pivot and used for the
     * session check.
     */
    public static ArrayList parseMarketValueStocks(String str, String str2, long j) throws JSONException {
        // A null body fails as a JSONException, like in parseDailyCandles; a body without a
        // "stocks" array yields an empty list.
        JSONArray jSONArrayOptJSONArray = new JSONObject(str == null ? "" : str).optJSONArray("stocks");
        ArrayList arrayList = new ArrayList();
        if (jSONArrayOptJSONArray != null) {
            for (int i = 0; i < jSONArrayOptJSONArray.length(); i++) {
                JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
                if (jSONObjectOptJSONObject != null && "stock".equalsIgnoreCase(jSONObjectOptJSONObject.optString("stockEndType"))) {
                    String strTrim = jSONObjectOptJSONObject.optString("itemCode").trim();
                    if (strTrim.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
                        StockRecord stockRecord = new StockRecord();
                        stockRecord.ticker = strTrim;
                        stockRecord.name = jSONObjectOptJSONObject.optString("stockName").trim();
                        // Only a tradableStatus of "halt", ignoring case, marks the record
                        // excluded; other statuses leave it included.
                        stockRecord.excluded = "halt".equalsIgnoreCase(jSONObjectOptJSONObject.optString("tradableStatus"));
                        if (stockRecord.name.isEmpty()) {
                            stockRecord.reasons.add("stockName");
                        }
                        stockRecord.market = ScanResult.normalizeListingMarket(str2);
                        if (stockRecord.market.isEmpty()) {
                            stockRecord.reasons.add("listing_market");
                        }
                        // Strict mode: the close price must be above 0, so a missing price (read
                        // as 0) is recorded as a "closePrice" reason.
                        stockRecord.price = readNumericField(jSONObjectOptJSONObject, "closePrice", 1L, true, stockRecord);
                        double dDoubleValue = Double.NaN;
                        try {
                            Object obj = jSONObjectOptJSONObject.opt("fluctuationsRatio");
                            if (obj != null && obj != JSONObject.NULL) {
                                // Double.parseDouble accepts "NaN" and "Infinity", which the
                                // isFinite check below turns into a recorded failure.
                                dDoubleValue = Double.parseDouble(obj.toString().replace(",", "").trim());
                                if (!Double.isFinite(dDoubleValue)) {
                                    throw new IllegalArgumentException();
                                }
                            } else {
                                throw new IllegalArgumentException();
                            }
                        } catch (Exception e) {
                            stockRecord.reasons.add("fluctuationsRatio");
                            dDoubleValue = Double.NaN;
                        }
                        stockRecord.score = dDoubleValue;
                        stockRecord.volume = readNumericField(jSONObjectOptJSONObject, "accumulatedTradingVolume", 1L, false, stockRecord);
                        // The listed value is scaled by 1,000,000 and must still be whole: "12.5"
                        // becomes 12500000, while "12.3456789" leaves a fraction, throws, and
                        // records a reason.
                        stockRecord.turnover = readNumericField(jSONObjectOptJSONObject, "accumulatedTradingValue", 1000000L, false, stockRecord);
                        // Scaled by 100,000,000 and must be positive: "3,456" becomes
                        // 345600000000.
                        stockRecord.shares = readNumericField(jSONObjectOptJSONObject, "marketValue", 100000000L, true, stockRecord);
                        stockRecord.pivot = j;
                        stockRecord.industry = jSONObjectOptJSONObject.optString("localTradedAt", "");
                        JSONObject jSONObject = new JSONObject();
                        // Every one of the ten keys is written, with absent ones set to
                        // JSONObject.NULL, so the stored snapshot always has the same shape.
                        for (String str3 : new String[]{"itemCode", "stockName", "closePrice", "fluctuationsRatio", "accumulatedTradingVolume", "accumulatedTradingValue", "marketValue", "localTradedAt", "tradeStopType", "tradableStatus"}) {
                            jSONObject.put(str3, jSONObjectOptJSONObject.has(str3) ? jSONObjectOptJSONObject.opt(str3) : JSONObject.NULL);
                        }
                        stockRecord.status = jSONObject.toString();
                        // The "source_time" reason marks a row whose localTradedAt does not fall
                        // in the session that contains pivot.
                        if (!isSameTradingSession(stockRecord.industry, stockRecord.pivot)) {
                            stockRecord.reasons.add("source_time");
                        }
                        // High and low use the lenient conversion: unreadable values become 0 and
                        // add no reason.
                        stockRecord.highPrice = toRoundedLong(jSONObjectOptJSONObject.opt("highPrice"));
                        stockRecord.lowPrice = toRoundedLong(jSONObjectOptJSONObject.opt("lowPrice"));
                        arrayList.add(stockRecord);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Rejects the row unless its code equals the ticker, its exchange name equals the market, its
     * currency code is KRW and its trade time is in the current session. A missing exchange or
     * currency object throws JSONException from getJSONObject instead.
     */
    public static StockRecord toQuoteFromRealtime(JSONObject jSONObject, String str, String str2, long j) throws JSONException {
        if (!str.equals(jSONObject.optString("itemCode")) || !str2.equals(jSONObject.getJSONObject("stockExchangeType").optString("name")) || !"KRW".equals(jSONObject.getJSONObject("currencyType").optString("code")) || !isSameTradingSession(jSONObject.optString("localTradedAt"), j)) {
            cs.v("QUOTE_IDENTITY_OR_TIME");
            return null;
        }
        // Map the realtime row onto the market value listing format
        JSONArray jSONArrayPut = new JSONArray().put(new JSONObject().put("stockEndType", "stock").put("itemCode", jSONObject.opt("itemCode")).put("stockName", jSONObject.opt("stockName")).put("closePrice", jSONObject.opt("closePriceRaw")).put("fluctuationsRatio", jSONObject.opt("fluctuationsRatioRaw")).put("accumulatedTradingVolume", jSONObject.opt("accumulatedTradingVolumeRaw")).put("accumulatedTradingValue", jSONObject.has("accumulatedTradingValueRaw") && !jSONObject.isNull("accumulatedTradingValueRaw") ? BigDecimal.valueOf(parseScaledNumber(1L, jSONObject.opt("accumulatedTradingValueRaw")), 6).toPlainString() : JSONObject.NULL).put("marketValue", BigDecimal.valueOf(parseScaledNumber(1L, jSONObject.opt("marketValueFullRaw")), 8).toPlainString()).put("highPrice", jSONObject.opt("highPriceRaw")).put("lowPrice", jSONObject.opt("lowPriceRaw")).put("localTradedAt", jSONObject.opt("localTradedAt")).put("tradeStopType", jSONObject.opt("tradeStopType")).put("tradableStatus", jSONObject.opt("tradableStatus")));
        // Routing the single rebuilt row through parseMarketValueStocks applies exactly the same
        // validation and reasons as listing rows.
        StockRecord stockRecord = (StockRecord) parseMarketValueStocks(new JSONObject().put("stocks", jSONArrayPut).toString(), str2, j).get(0);
        // The provenance object replaces the ten-field snapshot and keeps the full realtime row.
        stockRecord.status = new JSONObject().put("source", "naver_polling_krx").put("scope", "KRX").put("units", "KRW_SHARES").put("row", jSONObject).toString();
        return stockRecord;
    }

    /**
     * The OrderFilter-removed records receive no new rank in this pass, and the caller's list
     * keeps its order. Because the copy holds the same objects, ranks written here are visible
     * through the original list. Mode 0 writes marketRank, 1 writes bucketRank, and any other
     * value writes sectorRank; positions are 1-based.
     */
    public static void assignRanks(ArrayList arrayList, Comparator comparator, int i) {
        ArrayList arrayList2 = new ArrayList(arrayList);
        arrayList2.removeIf(new OrderFilter(11));
        arrayList2.sort(comparator);
        for (int i2 = 0; i2 < arrayList2.size(); i2++) {
            StockRecord stockRecord = (StockRecord) arrayList2.get(i2);
            if (i == 0) {
                stockRecord.marketRank = i2 + 1;
            } else if (i == 1) {
                stockRecord.bucketRank = i2 + 1;
            } else {
                stockRecord.sectorRank = i2 + 1;
            }
        }
    }

    public static String readStream(InputStream inputStream) throws IOException {
        // Try-with-resources closes the caller's stream whether reading succeeds or throws.
        try (InputStream inputStream2 = inputStream;
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] bArr = new byte[8192];
            while (true) {
                int i = inputStream2.read(bArr);
                if (i < 0) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, i);
            }
            // All bytes are decoded once at the end, so a multibyte UTF-8 character split across
            // two 8192-byte reads still decodes correctly.
            return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Strict mode (z) requires a value above 0 and non-strict mode one of at least 0. Any failure,
     * whether a bad sign, unparseable text, a leftover fraction after scaling or long overflow,
     * records the field name and returns -1. A missing field reads as 0, so it fails only in
     * strict mode.
     */
    public static long readNumericField(JSONObject jSONObject, String str, long j, boolean z, StockRecord stockRecord) {
        try {
            long jParseScaledNumber = parseScaledNumber(j, jSONObject.opt(str));
            if (z && jParseScaledNumber <= 0) {
                throw new IllegalArgumentException();
            }
            if (!z && jParseScaledNumber < 0) {
                throw new IllegalArgumentException();
            }
            return jParseScaledNumber;
        } catch (Exception e) {
            stockRecord.reasons.add(str);
            return -1L;
        }
    }

    /**
     * Null and JSON null give 0. Otherwise the comma-stripped decimal times j must be an exact
     * long: "1,234" with j 1 gives 1234, "0.5" with j 1 throws ArithmeticException, and "abc"
     * throws NumberFormatException.
     */
    public static long parseScaledNumber(long j, Object obj) {
        if (obj == null || obj == JSONObject.NULL) {
            cs.ignoreMissingValue();
            return 0L;
        }
        return new BigDecimal(obj.toString().replace(",", "").trim()).multiply(BigDecimal.valueOf(j)).longValueExact();
    }

    public static boolean isSameTradingSession(String str, long j) {
        ZoneId zoneId = SEOUL_ZONE;
        // Inside the opening window only the stricter freshness test applies, so quotes left from
        // the previous day are rejected there.
        if (isOpeningAuctionWindow(j)) {
            return isFreshQuoteAt(str, j);
        }
        try {
            ZonedDateTime zonedDateTimeAtZone = Instant.ofEpochMilli(j).atZone(zoneId);
            LocalDate localDate = zonedDateTimeAtZone.toLocalDate();
            // Before 09:00 the session still belongs to an earlier day: at 08:30 the search starts
            // from the previous calendar day.
            if (zonedDateTimeAtZone.toLocalTime().isBefore(LocalTime.of(9, 0))) {
                localDate = localDate.minusDays(1L);
            }
            // Steps back day by day until the calendar reports a potential trading day; that day
            // is the only accepted timestamp date.
            while (!KoreaTradingCalendar.isPotentialTradingDay(localDate)) {
                localDate = localDate.minusDays(1L);
            }
            Instant instantToInstant = OffsetDateTime.parse(str).toInstant();
            // A timestamp up to 60 s after j is tolerated; one further ahead, or on another date,
            // fails.
            return instantToInstant.toEpochMilli() <= 60000 + j && instantToInstant.atZone(zoneId).toLocalDate().equals(localDate);
        } catch (Exception e) {
            return false;
        }
    }

    public final JSONObject toJson() {
        // One entry per market fetched so far, holding that market's diagnostics object.
        return new JSONObject(this.marketSnapshots);
    }

    /**
     * Loads both markets with quote recovery, rejects a ticker seen in both, requires at least 40
     * records, then assigns three rankings. Each ranking sorts descending by an extracted value
     * and breaks ties with a secondary comparison.
     */
    public final ArrayList loadAllListings() throws Exception {
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(fetchMarketStocks("KOSPI", true));
        arrayList.addAll(fetchMarketStocks("KOSDAQ", true));
        HashSet hashSet = new HashSet();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            if (!hashSet.add(((StockRecord) it.next()).ticker)) {
                cs.x("Conflicting listing market");
                return null;
            }
        }
        if (arrayList.size() < 40) {
            throw new Exception("상장 종목 표본 부족 " + arrayList.size());
        }
        assignRanks(arrayList, Comparator.comparingLong(new LongFieldExtractor(4)).reversed().thenComparing(new SwitchFunction(18)), 0);
        assignRanks(arrayList, Comparator.comparingLong(new LongFieldExtractor(5)).reversed().thenComparing(new SwitchFunction(19)), 1);
        assignRanks(arrayList, Comparator.comparingDouble(new NumericExtractor(4)).reversed().thenComparing(new SwitchFunction(20)), 2);
        return arrayList;
    }

    /**
     * Runs one MarketDataFetchTask per ticker and collects bars by ticker in the first map and
     * failure codes by ticker in the second; the tasks also receive these maps and the key set.
     */
    public final ApiResponse fetchQuotesConcurrently(ArrayList arrayList, MarketDataRefresher marketDataRefresher) {
        ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();
        ConcurrentHashMap concurrentHashMap2 = new ConcurrentHashMap();
        ConcurrentHashMap.KeySetView keySetViewNewKeySet = ConcurrentHashMap.newKeySet();
        // Returning before the pool is built matters: Executors.newFixedThreadPool(0) throws
        // IllegalArgumentException.
        if (arrayList.isEmpty()) {
            return new ApiResponse(0, concurrentHashMap, concurrentHashMap2, keySetViewNewKeySet);
        }
        AtomicInteger atomicInteger = new AtomicInteger();
        ExecutorService executorServiceNewFixedThreadPool = Executors.newFixedThreadPool(Math.min(8, arrayList.size()));
        try {
            ArrayList arrayList2 = new ArrayList();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                arrayList2.add(new MarketDataFetchTask(this, keySetViewNewKeySet, (String) it.next(), concurrentHashMap2, concurrentHashMap, atomicInteger, marketDataRefresher, arrayList));
            }
            // The batch deadline is max(45, min(240, n)) seconds: 30 tickers get 45 s, 100 get 100
            // s, and 500 get 240 s. invokeAll cancels tasks still running at the deadline, and
            // their futures are skipped below.
            Iterator it2 = executorServiceNewFixedThreadPool.invokeAll(arrayList2, Math.max(45, Math.min(240, arrayList.size())), TimeUnit.SECONDS).iterator();
            while (it2.hasNext()) {
                Future future = (Future) it2.next();
                if (!future.isCancelled()) {
                    try {
                        DailyBarsResult dailyBarsResult = (DailyBarsResult) future.get();
                        // A null result or one with no bars stores nothing, so that ticker is
                        // treated as failed below.
                        if (dailyBarsResult != null && !dailyBarsResult.bars.isEmpty()) {
                            concurrentHashMap.put(dailyBarsResult.ticker, dailyBarsResult.bars);
                        }
                    } catch (Exception e) {
                        future.cancel(true);
                    }
                }
            }
        } catch (InterruptedException e2) {
            // Restoring the interrupt flag is what makes the loop below label missing tickers
            // INTERRUPTED instead of BATCH_TIMEOUT.
            Thread.currentThread().interrupt();
        } finally {
            executorServiceNewFixedThreadPool.shutdownNow();
        }
        // Tickers without bars are reported as failed
        Iterator it3 = arrayList.iterator();
        while (it3.hasNext()) {
            String str = (String) it3.next();
            if (!concurrentHashMap.containsKey(str)) {
                // putIfAbsent keeps any failure code already recorded for the ticker and fills
                // only tickers that have neither bars nor a reason.
                concurrentHashMap2.putIfAbsent(str, Thread.currentThread().isInterrupted() ? "INTERRUPTED" : "BATCH_TIMEOUT");
            }
        }
        return new ApiResponse(0, concurrentHashMap, concurrentHashMap2, keySetViewNewKeySet);
    }

    /**
     * Fetches one market's full listing, one record per ticker with rank set to the source page
     * number. It then adds identity-only records for master codes the pages lacked. With z set it
     * recovers incomplete quotes by re-reading pages and polling realtime quotes, and it always
     * stores a diagnostics object in marketSnapshots.
     */
    public final ArrayList fetchMarketStocks(String str, boolean z) throws IOException, InterruptedException, JSONException {
        String str2 = "UNAVAILABLE";
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        HashSet hashSet = new HashSet();
        // i holds the largest totalCount reported so far (-1 until a page reports one); i2 counts
        // every row received across both passes, repeats included.
        int i = -1;
        int i2 = 0;
        // Up to two passes over the paged listing until every reported code was seen
        for (int i3 = 0; i3 < 2; i3++) {
            for (int i4 = 1; i4 <= 40; i4++) {
                String strFetchWithRetry = fetchWithRetry("https://m.stock.naver.com/api/stocks/marketValue/" + str + "?page=" + i4 + "&pageSize=100");
                JSONObject jSONObject2 = new JSONObject(strFetchWithRetry);
                i = Math.max(i, jSONObject2.optInt("totalCount", -1));
                JSONArray jSONArrayOptJSONArray2 = jSONObject2.optJSONArray("stocks");
                // A missing or empty page ends the current pass.
                if (jSONArrayOptJSONArray2 == null || jSONArrayOptJSONArray2.length() == 0) {
                    break;
                }
                i2 += jSONArrayOptJSONArray2.length();
                for (int i5 = 0; i5 < jSONArrayOptJSONArray2.length(); i5++) {
                    JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray2.optJSONObject(i5);
                    String strOptString = jSONObjectOptJSONObject == null ? "" : jSONObjectOptJSONObject.optString("itemCode");
                    // Codes of any stockEndType count toward the unique set, while
                    // parseMarketValueStocks keeps only "stock" rows.
                    if (strOptString.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
                        hashSet.add(strOptString);
                    }
                }
                Iterator it = parseMarketValueStocks(strFetchWithRetry, str, System.currentTimeMillis()).iterator();
                while (it.hasNext()) {
                    StockRecord stockRecord = (StockRecord) it.next();
                    stockRecord.rank = i4;
                    StockRecord stockRecord2 = (StockRecord) linkedHashMap.get(stockRecord.ticker);
                    // A later copy of a ticker replaces the stored one unless its localTradedAt is
                    // strictly earlier.
                    if (stockRecord2 == null || !isTimestampBefore(stockRecord.industry, stockRecord2.industry)) {
                        linkedHashMap.put(stockRecord.ticker, stockRecord);
                    }
                }
                // A short page ends the pass, as does reaching the total: with totalCount 950 the
                // pass stops after page 10 because 10 * 100 >= 950. Without totalCount only a
                // short page or page 40 ends it.
                if (jSONArrayOptJSONArray2.length() < 100 || i4 * 100 >= jSONObject2.optInt("totalCount", Integer.MAX_VALUE)) {
                    break;
                }
            }
            // A second pass runs only when fewer distinct codes than the reported total were seen.
            if (i > 0 && hashSet.size() >= i) {
                break;
            }
        }
        // The listing counts as incomplete when no positive total was reported or fewer rows
        // arrived than the total.
        if (i <= 0 || i2 < i) {
            cs.x(StringUtils.concat("전체 종목 목록 조회 불완전 · ", str));
            return null;
        }
        // Add listed codes that the paged listing missed, with identity only
        int size = 0;
        int i6 = 0;
        try {
            // Only master codes absent from the paged records are added; i6 counts them for the
            // diagnostics.
            List listFetchListedCodes = this.listingMaster.fetchListedCodes(str);
            size = listFetchListedCodes.size();
            if (size > 0) {
                str2 = "AVAILABLE";
            }
            Iterator it2 = listFetchListedCodes.iterator();
            while (it2.hasNext()) {
                StringPair stringPair = (StringPair) it2.next();
                String str3 = stringPair.first;
                if (!linkedHashMap.containsKey(str3)) {
                    StockRecord stockRecord3 = new StockRecord();
                    stockRecord3.ticker = str3;
                    stockRecord3.name = stringPair.second;
                    stockRecord3.market = str;
                    // The -1 values and NaN score match what failed field reads leave in parsed
                    // records, and every quote field is listed as a reason.
                    stockRecord3.shares = -1L;
                    stockRecord3.turnover = -1L;
                    stockRecord3.volume = -1L;
                    stockRecord3.price = -1L;
                    stockRecord3.score = Double.NaN;
                    stockRecord3.reasons.addAll(Arrays.asList("closePrice", "fluctuationsRatio", "accumulatedTradingVolume", "accumulatedTradingValue", "marketValue", "source_time"));
                    stockRecord3.status = new JSONObject().put("source", "KIS_PUBLIC_LISTING_MASTER").put("identity_only", true).put("group_scope", "LISTED_STOCKS_NOT_ETF_ETN").toString();
                    linkedHashMap.put(str3, stockRecord3);
                    i6++;
                }
            }
        } catch (Exception e) {
            // Master failures other than interrupts are swallowed: records added before the
            // failure stay, and master_status stays UNAVAILABLE, as it also does for an empty
            // master list.
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
        }
        // provider_shortfall is the total minus distinct codes, floored at 0: a total of 2500 with
        // 2490 distinct codes gives 10.
        JSONObject jSONObject = new JSONObject().put("provider_total", i).put("provider_unique", hashSet.size()).put("provider_shortfall", Math.max(0, i - hashSet.size())).put("master_status", str2).put("master_count", size).put("added_from_master", i6).put("collected_at", System.currentTimeMillis());
        ArrayList arrayList = new ArrayList(linkedHashMap.values());
        if (z) {
            long jCurrentTimeMillis = System.currentTimeMillis();
            long count = arrayList.stream().filter(new OrderFilter(12)).count();
            SystemClockMillis systemClockMillis = new SystemClockMillis();
            // The window is decided once. Inside it realtime polling runs first, with up to 800
            // fresh open quotes; outside it polling runs after the page re-reads with a limit of
            // 16.
            boolean zIsOpeningAuctionWindow = isOpeningAuctionWindow(System.currentTimeMillis());
            int iPollQuotes2 = zIsOpeningAuctionWindow ? pollQuotes(arrayList, str, systemClockMillis, 800, true) : 0;
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            Iterator it3 = arrayList.iterator();
            while (it3.hasNext()) {
                StockRecord stockRecord4 = (StockRecord) it3.next();
                // Candidate pages come from invalid records that came from a listing page (rank
                // holds the page number) with an unknown or eligible market value; the set removes
                // repeated pages and keeps first-seen order.
                if (!stockRecord4.isValid() && stockRecord4.rank > 0 && (stockRecord4.shares <= 0 || RecommendationPolicy.hasEligibleMarketCap(stockRecord4.shares))) {
                    linkedHashSet.add(Integer.valueOf(stockRecord4.rank));
                }
            }
            // Re-read up to 16 pages holding incomplete quotes, rotating across calls
            ArrayList arrayList2 = new ArrayList(linkedHashSet);
            // With rotationOffset 20 and 6 candidate pages, reading starts at index 2 and covers
            // all 6, and the offset becomes 26.
            int iMin = arrayList2.isEmpty() ? 0 : Math.floorMod(this.rotationOffset, arrayList2.size());
            int iMin2 = Math.min(16, arrayList2.size());
            this.rotationOffset += iMin2;
            for (int i7 = 0; i7 < iMin2; i7++) {
                int iIntValue = ((Integer) arrayList2.get((iMin + i7) % arrayList2.size())).intValue();
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // Each page request is preceded by a 100 ms pause.
                Thread.sleep(100L);
                try {
                    ArrayList arrayListParseMarketValueStocks = parseMarketValueStocks(fetchWithRetry("https://m.stock.naver.com/api/stocks/marketValue/" + str + "?page=" + iIntValue + "&pageSize=100"), str, System.currentTimeMillis());
                    for (int i8 = 0; i8 < arrayList.size(); i8++) {
                        StockRecord stockRecord5 = (StockRecord) arrayList.get(i8);
                        if (!stockRecord5.isValid()) {
                            Iterator it4 = arrayListParseMarketValueStocks.iterator();
                            while (it4.hasNext()) {
                                StockRecord stockRecord6 = (StockRecord) it4.next();
                                if (stockRecord5.ticker.equals(stockRecord6.ticker) && stockRecord6.isValid()) {
                                    // The fresher page record replaces an invalid one when the
                                    // current record's time is outside the session or the new time
                                    // is not earlier.
                                    if (!isSameTradingSession(stockRecord5.industry, System.currentTimeMillis()) || !isTimestampBefore(stockRecord6.industry, stockRecord5.industry)) {
                                        stockRecord6.rank = iIntValue;
                                        arrayList.set(i8, stockRecord6);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e2) {
                    // Interrupts propagate; any other page failure is ignored and the remaining
                    // pages are still read.
                    throw e2;
                } catch (Exception e3) {
                }
            }
            int iPollQuotes;
            if (zIsOpeningAuctionWindow) {
                iPollQuotes = iPollQuotes2;
            } else {
                iPollQuotes = pollQuotes(arrayList, str, systemClockMillis, 16, false);
            }
            // quote_recovery_started_at is the instant taken before recovery began, and
            // quote_recovery_elapsed_ms covers page re-reads and polling together.
            jSONObject.put("opening_recovery", isOpeningAuctionWindow(jCurrentTimeMillis)).put("quote_recovery_started_at", jCurrentTimeMillis).put("quote_inventory", arrayList.size()).put("quote_incomplete_before_recovery", count).put("quote_incomplete_after_recovery", arrayList.stream().filter(new OrderFilter(10)).count()).put("polling_quotes_recovered", iPollQuotes).put("quote_recovery_elapsed_ms", System.currentTimeMillis() - jCurrentTimeMillis);
        }
        // Stored for every call, including calls without recovery, so toJson reflects the most
        // recent fetch per market.
        this.marketSnapshots.put(str, jSONObject);
        return arrayList;
    }

    /**
     * Uses listings without quote recovery; records with empty names are left out, and a ticker in
     * both markets ends up with the later market's name.
     */
    public final LinkedHashMap fetchNameMap() throws IOException, InterruptedException, JSONException {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        for (String str : new String[]{"KOSPI", "KOSDAQ"}) {
            ArrayList arrayListFetchMarketStocks = fetchMarketStocks(str, false);
            if (arrayListFetchMarketStocks.size() < 40) {
                cs.x(StringUtils.concat("전체 종목 목록 조회 불완전 · ", str));
                return null;
            }
            Iterator it = arrayListFetchMarketStocks.iterator();
            while (it.hasNext()) {
                StockRecord stockRecord = (StockRecord) it.next();
                if (!stockRecord.name.isEmpty()) {
                    linkedHashMap.put(stockRecord.ticker, stockRecord.name);
                }
            }
        }
        return linkedHashMap;
    }

    public final String fetchWithRetry(String str) throws IOException, InterruptedException {
        for (int i = 0; !Thread.currentThread().isInterrupted(); i++) {
            // Chart requests are spaced at least 65 ms apart
            if (str.startsWith("https://api.stock.naver.com/chart/domestic/item/")) {
                long jMax;
                synchronized (this.lock) {
                    long nanoTime = System.nanoTime();
                    // Reserves the next slot under the lock but sleeps outside it. Three threads
                    // arriving together wait 0, 65 and 130 ms.
                    jMax = Math.max(0L, this.nextRequestNanos - nanoTime);
                    this.nextRequestNanos = nanoTime + jMax + 65000000;
                }
                if (jMax > 0) {
                    TimeUnit.NANOSECONDS.sleep(jMax);
                }
            }
            try {
                return cs.httpGet(str);
            } catch (IOException e) {
                // One retry, except for HTTP errors other than 429 and 5xx
                int statusCode;
                // Any IOException without an HTTP status, a timeout for example, is also retried.
                // The second failure (i = 1) is always thrown after a single 350 ms pause.
                if (((e instanceof MarketDataResponseException) && (statusCode = ((MarketDataResponseException) e).statusCode) != 429 && statusCode < 500) || i >= 1) {
                    throw e;
                }
                Thread.sleep(350L);
            }
        }
        // Reached only when the thread is already interrupted at the top of an attempt.
        throw new InterruptedException();
    }

    /**
     * Picks up to i incomplete, included records with an unknown or eligible market value,
     * starting at this market's cursor. It requests their realtime quotes in batches of 50 codes
     * and replaces each accepted record at the same list index. With z set only OPEN, fresh quotes
     * are taken. It returns the number of records replaced.
     */
    public final int pollQuotes(ArrayList arrayList, String str, SystemClockMillis systemClockMillis, int i, boolean z) throws InterruptedException {
        int i2;
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        // Pick incomplete eligible stocks, continuing where the last call for this market stopped
        int iFloorMod = arrayList.isEmpty() ? 0 : Math.floorMod(((Integer) this.rotationCursors.getOrDefault(str, 0)).intValue(), arrayList.size());
        for (int i4 = 0; i4 < arrayList.size() && i > 0; i4++) {
            int size = (iFloorMod + i4) % arrayList.size();
            StockRecord stockRecord = (StockRecord) arrayList.get(size);
            if (!stockRecord.isValid() && !stockRecord.excluded && (stockRecord.shares <= 0 || RecommendationPolicy.hasEligibleMarketCap(stockRecord.shares))) {
                i--;
                // The cursor is the index after the last pick: a list of 10, a cursor of 8 and
                // picks at 9, 1 and 4 leave the cursor at 5.
                this.rotationCursors.put(str, Integer.valueOf(size + 1));
                linkedHashMap.put(stockRecord.ticker, Integer.valueOf(size));
            }
        }
        ArrayList arrayList2 = new ArrayList(linkedHashMap.keySet());
        int i5 = 0;
        for (int i6 = 0; i6 < arrayList2.size(); i6 = i2) {
            // 120 selected codes are sent as batches of 50, 50 and 20.
            i2 = i6 + 50;
            List listSubList = arrayList2.subList(i6, Math.min(i2, arrayList2.size()));
            try {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                Thread.sleep(100L);
                JSONArray jSONArray = new JSONObject(fetchWithRetry("https://polling.finance.naver.com/api/realtime/domestic/stock/" + String.join(",", listSubList))).getJSONArray("datas");
                // Codes that occur more than once in the response are dropped
                HashMap map = new HashMap();
                HashSet hashSet = new HashSet();
                for (int i7 = 0; i7 < jSONArray.length(); i7++) {
                    JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(i7);
                    if (jSONObjectOptJSONObject != null) {
                        String strOptString = jSONObjectOptJSONObject.optString("itemCode");
                        // Rows for codes not requested in this batch are ignored.
                        if (listSubList.contains(strOptString)) {
                            if (hashSet.add(strOptString)) {
                                map.put(strOptString, jSONObjectOptJSONObject);
                            } else {
                                // A third occurrence cannot re-add the code because the set still
                                // holds it.
                                map.remove(strOptString);
                            }
                        }
                    }
                }
                long jCurrentTimeMillis = System.currentTimeMillis();
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // The index saved during selection makes the replacement land where the old
                    // record was.
                    int iIntValue = ((Integer) linkedHashMap.get(entry.getKey())).intValue();
                    StockRecord stockRecord2 = (StockRecord) arrayList.get(iIntValue);
                    try {
                        JSONObject jSONObject = (JSONObject) entry.getValue();
                        if (z && (!"OPEN".equals(jSONObject.optString("marketStatus")) || !isFreshQuoteAt(jSONObject.optString("localTradedAt"), jCurrentTimeMillis))) {
                            continue;
                        }
                        StockRecord stockRecordQuoteFromRealtime = toQuoteFromRealtime(jSONObject, stockRecord2.ticker, str, jCurrentTimeMillis);
                        if (stockRecordQuoteFromRealtime != null && stockRecordQuoteFromRealtime.isValid() && !stockRecordQuoteFromRealtime.excluded && (!isSameTradingSession(stockRecord2.industry, jCurrentTimeMillis) || !isTimestampBefore(stockRecordQuoteFromRealtime.industry, stockRecord2.industry))) {
                            // The page-based rank is carried over, so the page re-read in
                            // fetchMarketStocks can still find this record.
                            stockRecordQuoteFromRealtime.rank = stockRecord2.rank;
                            arrayList.set(iIntValue, stockRecordQuoteFromRealtime);
                            i5++;
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (InterruptedException e2) {
                // Interrupts propagate; a failed batch or row is skipped and counts toward
                // nothing.
                throw e2;
            } catch (Exception e3) {
            }
        }
        return i5;
    }
}
