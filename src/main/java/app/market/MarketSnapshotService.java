/*
 * Pulls Korean index and stock prices from public JSON endpoints over HTTP and turns them into app
 * model objects. fetchSnapshot builds an index snapshot from the two basic index responses. When
 * asked, it also refreshes investor flow figures and caches them in latestSnapshot, so later calls
 * without flows reuse them. fetchQuote makes up to two quote fetches through NightDataTask and
 * keeps only a validated quote, while fetchQuotes runs quote tasks on a small thread pool. The
 * static helpers do the HTTP GET, the conversion into quote JSON, and lenient number and time
 * parsing, where bad input mostly becomes 0, -1 or null instead of an exception.
 */
package app.market;

import com.jalrorio.mobile.model.MarketFlowAmount;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.RealtimeQuote;
import com.google.android.gms.internal.ads.cs;
import app.lifecycle.NightDataTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketSnapshotService {
    /**
     * Every calendar day here (today, business dates, the chart window) is taken in this zone, so
     * date checks follow the Seoul date whatever the device zone is.
     */
    public static final ZoneId SEOUL_ZONE = ZoneId.of("Asia/Seoul");
    /**
     * Reads and writes dates as eight digits, year then month then day, with no separators.
     */
    public static final DateTimeFormatter basicDateFormat = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * Holds the last flow result built by fetchSnapshot(true) and is volatile, so a snapshot
     * written on one thread is seen whole on others. It stays null until the first flow fetch, and
     * it is replaced even when one or both markets failed validation.
     */
    public volatile MarketSnapshot latestSnapshot;

    /**
     * Both basic requests use fetchText's longer timeouts, and a failure there aborts the call;
     * the flow requests below are best effort. The returned index values are always fresh, but the
     * flow fields come from the cache. With flows false they may date from an earlier call, or
     * they are zero if nothing was ever cached.
     */
    public MarketSnapshot fetchSnapshot(boolean flows) throws Exception {
        JSONObject kospiBasic = new JSONObject(fetchText("https://m.stock.naver.com/api/index/KOSPI/basic"));
        JSONObject kosdaqBasic = new JSONObject(fetchText("https://m.stock.naver.com/api/index/KOSDAQ/basic"));
        // One receive time is shared by both indexes and serves as the upper bound when their
        // trade times are checked.
        long basicReceivedAt = System.currentTimeMillis();
        double kospiValue = toDouble(kospiBasic.opt("closePrice"));
        double kosdaqValue = toDouble(kosdaqBasic.opt("closePrice"));
        // A missing or unparsable closePrice reads as 0.0, so either index lacking a price fails
        // the whole call.
        if (kospiValue <= 0.0 || kosdaqValue <= 0.0) {
            throw new Exception("코스피·코스닥 공개 시세가 불완전합니다.");
        }
        long kospiAt = parseTradedAt(kospiBasic, basicReceivedAt);
        long kosdaqAt = parseTradedAt(kosdaqBasic, basicReceivedAt);
        // Takes the older of the two trade times, so the snapshot never claims to be fresher than
        // its staler index. If either time was missing or lay in the future, parseTradedAt gave 0
        // and the result is 0.
        long marketAvsTime = kospiAt > 0L && kosdaqAt > 0L ? Math.min(kospiAt, kosdaqAt) : 0L;
        // Flow values start at zero and marked unavailable; they are filled from the cache before
        // returning.
        MarketSnapshot live = new MarketSnapshot(
                toDouble(kospiBasic.opt("fluctuationsRatio")), toDouble(kosdaqBasic.opt("fluctuationsRatio")),
                kospiValue, kosdaqValue, 0L, 0L, 0L, false, "",
                "공개 시세", 0L, 0L, 0L, false, "",
                "공개 시세", "",
                basicReceivedAt, marketAvsTime);
        if (flows) {
            JSONObject kospiIntegration = null;
            JSONObject kosdaqIntegration = null;
            // Shorter timeouts (3 s connect, 4 s read) keep a slow flow endpoint from holding up
            // the prices. A failed request leaves the object null, which validFlowInfo rejects.
            try {
                kospiIntegration = new JSONObject(httpGetText(3000, 4000, "https://m.stock.naver.com/api/index/KOSPI/integration"));
            } catch (Exception ignored) {}
            try {
                kosdaqIntegration = new JSONObject(httpGetText(3000, 4000, "https://m.stock.naver.com/api/index/KOSDAQ/integration"));
            } catch (Exception ignored) {}
            long flowFetchedAt = System.currentTimeMillis();
            // A market that fails validation becomes null here. Below, that means zero amounts, an
            // unavailable flag and an empty date, and the shared error text is set when either
            // market is missing.
            JSONObject kospiInfo = validFlowInfo(flowFetchedAt, "KOSPI", kospiIntegration);
            JSONObject kosdaqInfo = validFlowInfo(flowFetchedAt, "KOSDAQ", kosdaqIntegration);
            MarketSnapshot flowPatch = new MarketSnapshot(
                    live.kospiChangeRate, live.kosdaqChangeRate, live.kospiValue, live.kosdaqValue,
                    flowAmountWon("personalValue", kospiInfo), flowAmountWon("foreignValue", kospiInfo),
                    flowAmountWon("institutionalValue", kospiInfo), kospiInfo != null,
                    kospiInfo == null ? "" : kospiInfo.optString("bizdate"),
                    "NAVER 공개 수급 · 억원→원",
                    flowAmountWon("personalValue", kosdaqInfo), flowAmountWon("foreignValue", kosdaqInfo),
                    flowAmountWon("institutionalValue", kosdaqInfo), kosdaqInfo != null,
                    kosdaqInfo == null ? "" : kosdaqInfo.optString("bizdate"),
                    "NAVER 공개 수급 · 억원→원",
                    kospiInfo == null || kosdaqInfo == null
                            ? "공개 수급 일부 미확보 · 미확보 신호는 매매 미반영" : "",
                    flowFetchedAt, live.updatedAt);
            // The cache is overwritten even on partial failure, so a later call without flows
            // reports the same missing state rather than older good figures.
            latestSnapshot = flowPatch;
        }
        // Reads the volatile field once, so the merge below uses one snapshot even if another
        // thread replaces it meanwhile.
        MarketSnapshot latest = latestSnapshot;
        if (latest == null) {
            return live;
        }
        // Combines this call's prices with the cached flow fields and keeps the cached
        // flowFetchedAt, so callers can tell how old the flows are.
        return new MarketSnapshot(live.kospiChangeRate, live.kosdaqChangeRate, live.kospiValue, live.kosdaqValue,
                latest.kospiIndividualNetBuy, latest.kospiForeignNetBuy, latest.kospiInstitutionNetBuy,
                latest.kospiFlowAvailable, latest.kospiFlowDate, latest.kospiFlowSource,
                latest.kosdaqIndividualNetBuy, latest.kosdaqForeignNetBuy, latest.kosdaqInstitutionNetBuy,
                latest.kosdaqFlowAvailable, latest.kosdaqFlowDate, latest.kosdaqFlowSource,
                latest.flowError, latest.flowFetchedAt, live.updatedAt);
    }

    /**
     * Returns daily closing values from roughly the last 45 days as one comma-separated string, in
     * response order.
     */
    public static String fetchIndexCloseHistory(String index) throws Exception {
        // Either "1001" or "KOSDAQ" in any case selects KOSDAQ; every other value, including null,
        // falls back to KOSPI.
        String code = "1001".equals(index) || "KOSDAQ".equalsIgnoreCase(index) ? "KOSDAQ" : "KOSPI";
        LocalDate end = LocalDate.now(SEOUL_ZONE);
        LocalDate start = end.minusDays(45);
        // The window runs from 00:00 on the start date to 23:59 today, each date written as eight
        // digits with the time appended.
        String url = "https://api.stock.naver.com/chart/domestic/index/" + code + "/day?startDateTime=" + start.format(basicDateFormat) + "0000&endDateTime=" + end.format(basicDateFormat) + "2359";
        String text = fetchText(url);
        // A null body becomes an empty string, which JSONArray rejects with a JSONException.
        JSONArray rows = new JSONArray(text == null ? "" : text);
        StringBuilder builder = new StringBuilder();
        for (int index0 = 0; index0 < rows.length(); index0++) {
            JSONObject row = rows.optJSONObject(index0);
            if (row == null) continue;
            double value = toDouble(row.opt("closePrice"));
            // Non-positive or unparsable closes are dropped rather than written as 0.
            if (value <= 0.0) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        // An empty string is never returned; having no usable row is an error.
        if (builder.length() == 0) {
            throw new Exception("공개 지수 차트 데이터가 없습니다.");
        }
        return builder.toString();
    }

    /**
     * Returns null for a malformed code; otherwise it returns a quote JSON from toQuoteJson or
     * throws. An OPEN quote at most 30 s old is returned at once, and a valid CLOSE quote is held
     * as a fallback. A stale OPEN quote is discarded.
     */
    public static JSONObject fetchQuote(String code) throws Exception {
        NightDataTask http = new NightDataTask(8, code);
        // Accepts six characters, a digit followed by digits or capital letters, or exactly seven
        // digits. For example "123456" and "1234567" pass, while "a23456" and "12345" do not.
        if (code == null || !code.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
            cs.v("Invalid ticker");
            return null;
        }
        // Checking before each network attempt lets an interrupted caller stop before another
        // request starts.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Quote request cancelled");
        }
        JSONObject deferred = null;
        try {
            JSONObject output = http.fetchQuote(false);
            JSONObject quote = validatedQuote(System.currentTimeMillis(), code, output);
            if (isFreshOpenSession(quote, System.currentTimeMillis())) return quote;
            if ("CLOSE".equals(quote.optString("avs_session_status"))) deferred = quote;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw exception;
        } catch (Exception ignored) {
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Quote request cancelled");
        }
        // The second attempt passes true to the same NightDataTask. Its quote replaces a held
        // CLOSE quote only when its source time is the same or newer.
        try {
            JSONObject output = http.fetchQuote(true);
            JSONObject quote = validatedQuote(System.currentTimeMillis(), code, output);
            if (isFreshOpenSession(quote, System.currentTimeMillis())) return quote;
            if ("CLOSE".equals(quote.optString("avs_session_status"))
                    && (deferred == null || quote.optLong("avs_source_at") >= deferred.optLong("avs_source_at"))) {
                deferred = quote;
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw exception;
        } catch (Exception ignored) {
        }
        // If neither attempt gave a fresh OPEN quote or any CLOSE quote, the call fails rather
        // than returning stale data.
        if (deferred != null) return deferred;
        throw new Exception("공개 현재가 시각·거래상태 확인 필요 · 보조 조회 후에도 최신 시세 없음");
    }

    /**
     * Returns only quotes with a positive price, in input order. Timed-out, failed and null
     * results are dropped without notice, so the list can be shorter than the input.
     */
    public final List<RealtimeQuote> fetchQuotes(List<String> codes) {
        if (codes == null || codes.isEmpty()) {
            return Collections.emptyList();
        }
        // Uses at most six threads and fewer for short lists; for example, three codes get three
        // threads.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(6, codes.size()));
        try {
            List<Callable<Object>> jobs = new ArrayList<>();
            for (String code : codes) {
                jobs.add(new QuoteTask(this, code, 1));
            }
            // invokeAll waits up to 15 s for the whole batch and cancels every task still running
            // then; the futures come back in job order.
            List<? extends Future<?>> futures = executor.invokeAll(jobs, 15, TimeUnit.SECONDS);
            List<RealtimeQuote> quotes = new ArrayList<>();
            for (Future<?> future : futures) {
                // A cancelled task ran past the deadline, and calling get on it would throw, so it
                // is skipped.
                if (future.isCancelled()) {
                    continue;
                }
                try {
                    RealtimeQuote quote = (RealtimeQuote) future.get();
                    if (quote != null && quote.price > 0L) {
                        quotes.add(quote);
                    }
                } catch (Exception ignored) {
                }
            }
            return quotes;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        } finally {
            // shutdownNow interrupts any task still running, and the pool is dropped on every exit
            // path.
            executor.shutdownNow();
        }
    }

    // Volumes arrive cumulative; each candle keeps the difference to the previous row.
    public static ArrayList<PriceCandle> parseCandles(String json) throws JSONException {
        // A null input becomes an empty string, which JSONArray rejects with a JSONException.
        JSONArray rows = new JSONArray(json == null ? "" : json);
        ArrayList<PriceCandle> candles = new ArrayList<>();
        long previousCumulativeVolume = 0L;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            // Only digits are kept, so separators vanish; the first 12 digits become the candle
            // time.
            String time = row.optString("localDateTime", "").replaceAll("[^0-9]", "");
            long open = toNonNegativeLong(row.opt("openPrice"));
            long high = toNonNegativeLong(row.opt("highPrice"));
            long low = toNonNegativeLong(row.opt("lowPrice"));
            long close = toNonNegativeLong(row.opt("currentPrice"));
            long cumulativeVolume = toNonNegativeLong(row.opt("accumulatedTradingVolume"));
            // The first row, or any row after a zero cumulative value, takes its full cumulative
            // volume, and a drop in the cumulative value clamps to 0. Example: cumulative 100,
            // 250, 240 gives interval volumes 100, 150, 0.
            long intervalVolume = previousCumulativeVolume <= 0L
                    ? cumulativeVolume
                    : Math.max(0L, cumulativeVolume - previousCumulativeVolume);
            // Rows with a short time or any non-positive price are skipped, but their cumulative
            // volume still becomes the baseline. The next kept candle therefore counts only volume
            // traded after the skipped row.
            if (time.length() >= 12 && open > 0L && high > 0L && low > 0L && close > 0L) {
                candles.add(new PriceCandle(time.substring(0, 12), open, high, low, close, intervalVolume));
            }
            previousCumulativeVolume = cumulativeVolume;
        }
        return candles;
    }

    /**
     * Returns dealTrendInfo only when all of these hold: itemCode matches, bizdate is no later
     * than the Seoul date of requestedAt and at most ten days before it, and all three amounts
     * pass MarketFlowAmount.isNumeric and convert to whole won within long range. Any other case,
     * including a null source or a parse error, gives null.
     */
    public static JSONObject validFlowInfo(long requestedAt, String requested, JSONObject source) {
        try {
            if (source == null || !requested.equals(source.optString("itemCode"))) return null;
            JSONObject info = source.getJSONObject("dealTrendInfo");
            LocalDate businessDate = LocalDate.parse(info.getString("bizdate"), basicDateFormat);
            LocalDate requestedDate = Instant.ofEpochMilli(requestedAt).atZone(SEOUL_ZONE).toLocalDate();
            if (businessDate.isAfter(requestedDate) || businessDate.isBefore(requestedDate.minusDays(10))) return null;
            for (String key : new String[]{"personalValue", "foreignValue", "institutionalValue"}) {
                if (!MarketFlowAmount.isNumeric(info.optString(key))) return null;
                // The result is discarded; the conversion only proves that flowAmountWon will not
                // throw later. longValueExact fails on overflow or on a fraction left after
                // scaling, for example 0.000000001 becoming 0.1 won.
                new BigDecimal(info.getString(key).replace(",", ""))
                        .multiply(BigDecimal.valueOf(100_000_000L)).longValueExact();
            }
            return info;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Flow amounts are given in units of 100 million won.
    public static long flowAmountWon(String key, JSONObject source) {
        // A null source means no validated data and gives 0. A non-null source must already have
        // passed validFlowInfo, because an empty or non-numeric value throws from BigDecimal here.
        // Example: "1,234" becomes 1234 × 100,000,000 = 123,400,000,000, and "-12.5" becomes
        // -1,250,000,000.
        if (source == null) return 0L;
        return new BigDecimal(source.optString(key).replace(",", ""))
                .multiply(BigDecimal.valueOf(100_000_000L)).longValueExact();
    }

    /**
     * Requires a matching itemCode and a positive closePrice, then converts the quote. It also
     * requires a positive source time no later than requestedAt and a session of exactly OPEN or
     * CLOSE. Anything else throws, which fetchQuote treats as a failed attempt.
     */
    public static JSONObject validatedQuote(long requestedAt, String requested, JSONObject source) throws Exception {
        if (!requested.equals(source.optString("itemCode")) || toNonNegativeLong(source.opt("closePrice")) <= 0L) {
            throw new Exception("공개 종목코드·가격 확인 필요");
        }
        JSONObject converted = toQuoteJson(source, requestedAt);
        long freshnessAt = converted.optLong("avs_source_at");
        String session = converted.optString("avs_session_status");
        // toQuoteJson gets requestedAt as its receive time, so parseTradedAt has already turned a
        // future or missing trade time into 0 and the first test catches both.
        if (freshnessAt <= 0L || freshnessAt > requestedAt
                || (!"OPEN".equals(session) && !"CLOSE".equals(session))) {
            throw new Exception("공개 시세 원시각·거래상태 확인 필요");
        }
        return converted;
    }

    /**
     * A quote counts as fresh only while OPEN and at most 30,000 ms old at now. Example: with now
     * at 100,000, a source time of 75,000 is 25 s old and passes, while 60,000 is 40 s old and
     * fails, as does any time after now.
     */
    public static boolean isFreshOpenSession(JSONObject quote, long now) {
        long freshnessAt = quote.optLong("avs_source_at");
        return "OPEN".equals(quote.optString("avs_session_status"))
                && freshnessAt > 0L && freshnessAt <= now && now - freshnessAt <= 30_000L;
    }

    /**
     * Copies source fields into the key names quote readers use. Prices and volumes are clamped to
     * zero or more, while the change from the previous close uses toRoundedLong and keeps its
     * sign.
     */
    public static JSONObject toQuoteJson(JSONObject source, long receivedAt) throws JSONException {
        JSONObject quote = new JSONObject();
        quote.put("hts_kor_isnm", source.optString("stockName", ""));
        quote.put("stck_prpr", toNonNegativeLong(source.opt("closePrice")));
        quote.put("prdy_vrss", toRoundedLong(source.opt("compareToPreviousClosePrice")));
        quote.put("prdy_ctrt", toDouble(source.opt("fluctuationsRatio")));
        quote.put("stck_hgpr", toNonNegativeLong(source.opt("highPrice")));
        quote.put("stck_lwpr", toNonNegativeLong(source.opt("lowPrice")));
        quote.put("stck_oprc", toNonNegativeLong(source.opt("openPrice")));
        quote.put("acml_vol", toNonNegativeLong(source.opt("accumulatedTradingVolume")));
        quote.put("acml_tr_pbmn", toNonNegativeLong(source.opt("accumulatedTradingValue")));
        // These flags tell a real zero from a missing value: toNonNegativeLong turns an absent or
        // bad field into 0, but parseNonNegativeLong returns -1 for absent, fractional or negative
        // values.
        quote.put("avs_volume_available", parseNonNegativeLong("accumulatedTradingVolume", source) >= 0L);
        quote.put("avs_value_available", parseNonNegativeLong("accumulatedTradingValue", source) >= 0L);
        quote.put("askp1", toNonNegativeLong(source.opt("askPrice")));
        quote.put("bidp1", toNonNegativeLong(source.opt("bidPrice")));
        quote.put("avs_market_source", "공개 시세");
        quote.put("avs_received_at", receivedAt);
        // This is 0 when the trade time is missing, unparsable, or later than receivedAt.
        quote.put("avs_source_at", parseTradedAt(source, receivedAt));
        quote.put("avs_session_status", source.optString("marketStatus"));
        // -1 marks a missing delay and also one that is not an integer.
        quote.put("avs_source_delay_minutes", source.has("delayTime") ? source.optInt("delayTime", -1) : -1);
        return quote;
    }
    /**
     * Default timeouts for the required requests are 7 s to connect and 12 s to read.
     */
    public static String fetchText(String url) throws Exception {
        return httpGetText(7000, 12000, url);
    }

    /**
     * Timeouts are in milliseconds. Any status outside 200–299 throws with the status in the
     * message. The body is read to the end and decoded as UTF-8, and the connection is
     * disconnected on every path.
     */
    public static String httpGetText(int connectTimeout, int readTimeout, String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "AVS-Mobile/3.1");
            connection.setRequestProperty("Referer", "https://m.stock.naver.com/");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Exception("가상투자 공개 시세 응답 " + status);
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Negative values also become 0, so callers that must know a value was missing use
     * parseNonNegativeLong instead.
     */
    public static long toNonNegativeLong(Object value) {
        return Math.max(0L, toRoundedLong(value));
    }

    /**
     * Strips commas and percent signs, parses a double and rounds it with Math.round. Anything
     * unparsable, including null (which becomes the text "null"), gives 0. Example: "1,234.5"
     * gives 1235 and "-2.4%" gives -2.
     */
    public static long toRoundedLong(Object value) {
        try {
            return Math.round(Double.parseDouble(String.valueOf(value).replace(",", "").replace("%", "").trim()));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Returns -1 when the key is missing, the value is not a whole number, or it is negative.
     * Examples: "1,200" gives 1200, "12.0" gives 12, and "12.5" gives -1.
     */
    public static long parseNonNegativeLong(String key, JSONObject source) {
        try {
            long value = new BigDecimal(String.valueOf(source.get(key)).replace(",", "").trim()).longValueExact();
            return value >= 0L ? value : -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * localTradedAt must carry a UTC offset to parse. The result is 0 when it is missing,
     * malformed, not positive or later than receivedAt, so callers can treat 0 as unknown.
     */
    public static long parseTradedAt(JSONObject source, long receivedAt) {
        try {
            long value = OffsetDateTime.parse(source.optString("localTradedAt")).toInstant().toEpochMilli();
            return value > 0L && value <= receivedAt ? value : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Does the same cleanup as toRoundedLong without rounding and returns 0.0 on failure, so a
     * failure cannot be told apart from a real zero.
     */
    public static double toDouble(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value).replace(",", "").replace("%", "").trim());
        } catch (Exception ignored) {
            return 0.0;
        }
    }
}
