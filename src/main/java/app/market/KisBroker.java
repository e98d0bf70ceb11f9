/*
 * Implements the broker gateway over the KIS Open API: REST queries for quotes, candles, index
 * snapshots, investor flows, balances, order ledgers, buying power, holidays and cancellation,
 * plus one WebSocket carrying realtime stock executions and KOSPI200 futures ticks. Every REST GET
 * goes through getWithRetry, which builds the query string, asks openAuthorizedConnection for a
 * connection with a cached or freshly issued access token, and hands the reply to readResponse to
 * sort out errors; callers then check rt_cd with requireSuccess. The socket side keeps the wanted
 * subscriptions in shared fields guarded by lock. ensureConnected opens or reuses the socket,
 * syncSubscriptions compares wanted keys with active ones, and scheduleReconnect with
 * resetConnection tears the socket down behind a back-off. Access tokens persist in prefs, keyed
 * by a credential fingerprint, while the socket approval key and the futures front-month codes are
 * cached in memory with expiry times.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CandleSeries;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.MarketFlowAmount;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.NightFuturesContract;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.QuoteSourceTime;
import com.jalrorio.mobile.model.RealtimeQuote;
import com.jalrorio.mobile.model.TradingDayStatus;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.SecureStore;

import app.bootstrap.TradeActionTask;
import app.dispatch.CheckBoxClickListener;
import app.lifecycle.NightDataTask;
import app.text.TextFormatter;
import app.websocket.ProtocolDraftConfig;
import app.websocket.SocketSession;
import app.websocket.WebSocketBase;
import app.websocket.WebSocketExtension;
import app.websocket.WebSocketFrameBuilder;
import app.websocket.WebSocketFrameException;
import app.websocket.WebSocketSendException;
import app.websocket.WebSocketTimedBase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KisBroker implements BrokerGateway {
    /**
     * Persistent store for the REST access token, its expiry in epoch milliseconds and the
     * credential fingerprint it was issued for; it is read and written only in
     * openAuthorizedConnection, under the instance monitor.
     */
    public final SecureStore prefs;
    /**
     * Guards stockSubscriptions and the listener and stream fields when they change together.
     * scheduleReconnect, streamIndexQuote and subscribeExecutions hold it while they reset or
     * reconnect, and dispatchStockQuotes takes it for each record to test membership.
     */
    public final Object lock = new Object();
    /**
     * Current socket, or null after resetConnection. scheduleReconnect compares the caller's
     * socket with it by identity, so events from a replaced socket are ignored.
     */
    public volatile WebSocketClient socket;
    /**
     * Credential fingerprint the current socket was opened with; ensureConnected reuses the socket
     * only while this still matches the account's fingerprint.
     */
    public volatile String connectionFingerprint = "";
    /**
     * Epoch milliseconds before which ensureConnected does nothing; scheduleReconnect only ever
     * moves it later.
     */
    public volatile long retryAfterMillis;
    /**
     * Connection state text returned by getSupportMessage; set by resetConnection, ensureConnected
     * and scheduleReconnect.
     */
    public volatile String connectionState = "중지";
    /**
     * Last socket error text returned by getNotice; cleared when a new connection attempt starts.
     */
    public volatile String connectionError = "";

    /**
     * Time of the last socket open attempt. A socket that is still opening gets 15 seconds from
     * this time before it is replaced.
     */
    public long lastConnectAttemptMillis;
    /**
     * Stock codes wanted on the realtime feed. subscribeExecutions replaces the whole set, and
     * dispatchStockQuotes reads it to drop records for codes that are no longer wanted.
     */
    public final LinkedHashSet stockSubscriptions = new LinkedHashSet();
    /**
     * Realtime TR id for the stock feed, chosen from the market phase; empty when no codes are
     * subscribed.
     */
    public volatile String stockTrId = "";
    public volatile String stockExchange = "";
    public volatile Consumer quoteListener;
    /**
     * TR id and realtime code of the futures stream; syncSubscriptions subscribes to them only
     * when both are non-empty.
     */
    public volatile String nightTrId = "";
    public volatile String nightFrontCode = "";
    public volatile String nightSessionLabel = "코스피200 선물";
    public volatile Consumer nightQuoteListener;
    /**
     * Socket approval key cached in memory, with the fingerprint it was issued for and its expiry
     * 12 hours after issue; ensureConnected reuses the key only while all three still hold.
     */
    public volatile String cachedApprovalKey = "";
    public volatile String approvalFingerprint = "";
    public volatile long tokenExpiresAtMillis;
    /**
     * Cached front-month futures codes and their expiry times, one pair per frontMonthCode flag:
     * the true flag reads and writes indexFrontCode, and the false flag dayFrontCode.
     */
    public volatile String dayFrontCode = "";
    public volatile String indexFrontCode = "";
    public volatile long dayFrontCodeExpiresAtMillis;
    public volatile long indexFrontCodeExpiresAtMillis;
    /**
     * Reset to zero by streamIndexQuote whenever the futures TR id or contract code changes.
     */
    public volatile double lastNightPrice;
    public volatile long lastUpdateMillis;
    /**
     * Every subscription key sent on the current socket, stock and futures alike, stored as
     * "trId|code". It is cleared on reset because those subscriptions end with the socket, so the
     * next sync resends them all.
     */
    public final LinkedHashSet nightSubscriptions = new LinkedHashSet();
    /**
     * Approval key used in subscribe messages on the current socket.
     */
    public String wsApprovalKey = "";
    /**
     * Last fetched night quote text, the front code it belongs to, and the time after which
     * fetchIndexQuote stops reusing it.
     */
    public volatile String cachedNightQuote = "";
    public volatile String cachedNightCode = "";
    public volatile long nightQuoteExpiresAtMillis;

    public KisBroker(
        SecureStore prefs) {
        this.prefs = prefs;
    }

    /**
     * Builds an exception from a broker JSON reply. The message is "msg_cd · msg1", or the
     * fallback text when msg1 is absent. Only a reply that has a non-"0" rt_cd and a message code
     * yields a BrokerErrorException, flagged when the code is a rate-limit code; every other reply
     * yields a plain Exception. Example: rt_cd "1", msg_cd "X1", msg1 "bad" gives
     * BrokerErrorException("X1 · bad").
     */
    public static Exception kisError(String fallback, JSONObject json) {
        JSONObject safeJson = json;
        String code = safeJson.optString("msg_cd", "");
        String message = safeJson.optString("msg1", fallback);
        if (!code.isEmpty()) {
            message = code + " · " + message;
        }
        if (safeJson.has("rt_cd") && !"0".equals(safeJson.optString("rt_cd")) && !code.isEmpty()) {
            return new BrokerErrorException(message, KrxSupport.isRateLimitCode(code));
        }
        return new Exception(message);
    }

    /**
     * Joins the positive values of one field from the first 36 rows into a comma-separated string,
     * in reverse row order. Rows that are not objects, or whose value parses to zero or below, are
     * skipped. Example: rows holding 352.1, 0 and 351.8 give "351.8,352.1". Null or empty input
     * gives an empty string.
     */
    public static String joinPrices(JSONArray rows, String key) {
        JSONArray safeRows = rows;
        if (safeRows != null && safeRows.length() != 0) {
            List values = new ArrayList();
            // Starts at the last of the first 36 rows, or at the last row when there are fewer,
            // and walks back to row 0.
            for (int index = Math.min(safeRows.length(), Math.max(1, 36)) - 1; index >= 0; index--) {
                JSONObject row = safeRows.optJSONObject(index);
                if (row != null) {
                    double price = KisBroker.parseNumber(row.optString(key, ""));
                    if (price > 0.0) {
                        values.add((Object)String.valueOf(price));
                    }
                }
            }
            return String.join((CharSequence)",", values);
        }
        return "";
    }

    /**
     * Returns the value of the first key that is non-blank after commas are removed and that
     * parses as a double; blank or unparsable keys fall through to the next key. Example: keys a
     * and b with a="" and b="1,234.5" give 1234.5. When no key qualifies the result is 0.0, so
     * zero also stands for a missing value.
     */
    public static double firstDouble(JSONObject json, String ... keys) {
        String[] stringArray = keys;
        int n = stringArray.length;
        for (int i = 0; i < n; ++i) {
            double value;
            String raw = stringArray[i];
            String text = json.optString(raw, "").replace(",", "").trim();
            if (text.isEmpty()) continue;
            try {
                value = Double.parseDouble(text);
            }
            catch (NumberFormatException error) {
                continue;
            }
            return value;
        }
        return 0.0;
    }

    /**
     * Throws the kisError for any rt_cd other than "0", and a reply without rt_cd counts as
     * success. It is needed because readResponse passes HTTP 2xx replies through whatever their
     * rt_cd says.
     */
    public static void requireSuccess(JSONObject json) {
        if (!"0".equals(json.optString("rt_cd", "0"))) {
            throw KisBroker.sneakyThrow(KisBroker.kisError("KIS 요청이 거절되었습니다.", json));
        }
    }

    /**
     * Converts the net-buy amounts of individuals, foreigners and institutions with
     * MarketFlowAmount.fromKisMillionWon. firstLong reads a missing field as 0. The result is
     * marked available with no error.
     */
    public static StockInfo parseInvestorFlow(JSONObject item, String fallbackDate, String source) {
        long individual = MarketFlowAmount.fromKisMillionWon(KisBroker.firstLong(item, "prsn_ntby_tr_pbmn"));
        long foreign = MarketFlowAmount.fromKisMillionWon(KisBroker.firstLong(item, "frgn_ntby_tr_pbmn"));
        long institution = MarketFlowAmount.fromKisMillionWon(KisBroker.firstLong(item, "orgn_ntby_tr_pbmn"));
        return new StockInfo(individual, foreign, institution, fallbackDate, source, "", true);
    }

    /**
     * True only when all three net-buy fields pass MarketFlowAmount.isNumeric. A null item, or any
     * missing or non-numeric field, gives false, and the callers then return an error result.
     */
    public static boolean hasInvestorFlow(JSONObject item) {
        if (item == null) {
            return false;
        }
        String[] keys = new String[]{"prsn_ntby_tr_pbmn", "frgn_ntby_tr_pbmn", "orgn_ntby_tr_pbmn"};
        int length = keys.length;
        for (int index = 0; index < length; index++) {
            if (MarketFlowAmount.isNumeric(item.optString(keys[index], ""))) continue;
            return false;
        }
        return true;
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments; that order becomes
     * the query-string order in getWithRetry. With an odd number of arguments the last key has no
     * value and is dropped.
     */
    public static LinkedHashMap mapOf(String ... pairs) {
        LinkedHashMap values = new LinkedHashMap();
        int index = 0;
        while (index + 1 < pairs.length) {
            values.put(pairs[index], pairs[index + 1]);
            index += 2;
        }
        return values;
    }

    /**
     * Returns the exception message when it has non-blank text, the simple class name when it does
     * not, and a fixed connection-failure text for a null exception. The result serves as UI error
     * text and as the input to scheduleReconnect's approval-key check.
     */
    public static String errorMessage(Exception error) {
        String message = error == null ? "" : error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return message;
        }
        return error == null ? "시세 연결 실패" : error.getClass().getSimpleName();
    }

    /**
     * Maps an order-ledger row to a BrokerExecution, taking each value from the first non-blank of
     * several alternative field names; quantities and amounts are clamped at zero.
     */
    public static BrokerExecution toExecution(JSONObject row) {
        JSONObject response = row;
        long quantity = Math.max(0L, Math.max(0L, KisBroker.firstLong(response, "tot_ccld_qty", "ccld_qty")));
        long price = Math.max(0L, KisBroker.firstLong(response, "avg_prvs", "avg_pric", "ccld_unpr", "ord_unpr"));
        String sideCode = KisBroker.firstString(response, "sll_buy_dvsn_cd");
        // The side is sell when the side code is "01" or the side name contains the sell word, and
        // buy in every other case, including a missing code.
        String side = !"01".equals(sideCode) && !KisBroker.firstString(response, "sll_buy_dvsn_cd_name").contains("매도") ? "매수" : "매도";
        String date = KisBroker.firstString(response, "ord_dt", "trad_dt", "ccld_dt");
        String orderNumber = KisBroker.firstString(response, "odno");
        String symbol = KisBroker.firstString(response, "pdno", "mksc_shrn_iscd");
        String time = KisBroker.firstString(response, "ord_tmd", "trad_tmd", "ccld_tmd");
        // The id joins date, branch, order number, symbol, side code and time with "-" separators,
        // so one order filled at different times gets distinct ids.
        StringBuilder id = TextFormatter.newJoinedBuilder(date, "-");
        TextFormatter.appendJoined(id, KisBroker.firstString(response, "ord_gno_brno"), "-", orderNumber, "-");
        TextFormatter.appendJoined(id, symbol, "-", sideCode, "-");
        id.append(time);
        // The order number is checked only after the id is built; a row without one yields no
        // execution.
        if (orderNumber.isEmpty()) {
            cs.throwIllegalState("증권사 주문번호 누락");
            return null;
        }
        return new BrokerExecution(id.toString(), orderNumber, date, time, symbol, KisBroker.firstString(response, "prdt_name", "hts_kor_isnm"), "", side, quantity, price, Math.max(0L, KisBroker.firstLong(response, "tot_ccld_amt")), Math.max(0L, KisBroker.firstLong(response, "rmn_qty")), "외부/미분류");
    }

    /**
     * Lenient parse: it trims, strips commas and returns 0.0 for null, blank or malformed text.
     * For example "1,200" gives 1200.0 and "abc" gives 0.0.
     */
    public static double parseNumber(String text) {
        try {
            return Double.parseDouble(text == null ? "" : text.trim().replace(",", ""));
        }
        catch (Exception error) {
            return 0.0;
        }
    }

    /**
     * Reads the whole body, from the input stream on 2xx and from the error stream otherwise, and
     * checks for failures in a fixed order: message codes that mean a delayed quote service, then
     * rate-limit codes, then a non-2xx status. The first two become MarketDataException and
     * KisRateLimitException, both of which getWithRetry retries. A 2xx reply is returned even when
     * rt_cd reports failure; callers check that with requireSuccess.
     */
    public static SecureStore readResponse(HttpURLConnection connection) throws IOException, MarketDataException, KisRateLimitException, JSONException {
        JSONObject safeJson;
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder response = new StringBuilder();
        if (stream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            // Lines are appended without separators, which JSON parsing does not need.
            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
        }
        // An empty body parses as an empty object. A body that is not JSON becomes an object whose
        // msg1 carries the HTTP status, so the checks below still run.
        try {
            safeJson = response.length() == 0 ? new JSONObject() : new JSONObject(response.toString());
        }
        catch (JSONException error) {
            safeJson = new JSONObject().put("msg1", "\uc751\ub2f5 \ud615\uc2dd \uc624\ub958 (HTTP " + code + ")");
        }
        // Only the tr_cont header is kept; fetchOrders and fetchAccountSnapshot read it to decide
        // whether another page follows.
        LinkedHashMap headers = new LinkedHashMap();
        String trCont = connection.getHeaderField("tr_cont");
        if (trCont != null) {
            headers.put("tr_cont", trCont);
        }
        // These two message codes are checked only for GET requests, so a POST such as an order is
        // never turned into a retryable failure.
        if ("GET".equals(connection.getRequestMethod()) && ("EGW00300".equalsIgnoreCase((String)(safeJson.optString("msg_cd", "") == null ? "" : safeJson.optString("msg_cd", "").trim())) || "OPSQ0003".equalsIgnoreCase((String)(safeJson.optString("msg_cd", "") == null ? "" : safeJson.optString("msg_cd", "").trim())))) {
            safeJson.optString("msg_cd");
            throw new MarketDataException(KisBroker.kisError("증권사 조회 연결이 일시적으로 지연되고 있습니다.", safeJson).getMessage());
        }
        // Rate-limit codes are caught for every method, and before the HTTP status check.
        if (KrxSupport.isRateLimitCode(safeJson.optString("msg_cd", ""))) {
            safeJson.optString("msg_cd");
            throw new KisRateLimitException(KisBroker.kisError("KIS 호출 한도를 초과했습니다.", safeJson).getMessage(), true);
        }
        if (code < 200 || code >= 300) {
            throw KisBroker.sneakyThrow(KisBroker.kisError("KIS HTTP 오류 " + code, safeJson));
        }
        // The returned store holds the parsed JSON as data and the captured headers as entries.
        return new SecureStore(safeJson, headers);
    }

    /**
     * Rejects a null or invalid account with a setup message, before any request is built.
     */
    public static void requireAccount(AccountConfig account) {
        if (account == null || !account.isValid()) {
            cs.v("계좌 설정을 먼저 완료하세요.");
        }
    }

    /**
     * Sends one subscribe or unsubscribe request for a trId and trKey pair on the socket;
     * syncSubscriptions passes "1" to add a key and "2" to remove one. Nothing is sent when either
     * part is null or empty.
     */
    public static void sendSubscribe(WebSocketClient socket, String approvalKey, String trId, String trKey, String trType) throws JSONException {
        if (trId == null || trId.isEmpty() || trKey == null || trKey.isEmpty()) {
            return;
        }
        JSONObject header = new JSONObject();
        header.put("approval_key", (Object)approvalKey);
        header.put("custtype", (Object)"P");
        header.put("tr_type", (Object)trType);
        header.put("content-type", (Object)"utf-8");
        JSONObject input = new JSONObject();
        input.put("tr_id", (Object)trId);
        input.put("tr_key", (Object)trKey);
        JSONObject body = new JSONObject();
        body.put("input", (Object)input);
        String message = new JSONObject().put("header", (Object)header).put("body", (Object)body).toString();
        WebSocketTimedBase engine = socket.engine;
        if (message != null) {
            // Send the request as a single UTF-8 text frame, masked when the engine acts as a client
            boolean masked = engine.role == 1;
            WebSocketFrameBuilder frame = new WebSocketFrameBuilder(2, 2);
            frame.payload = ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
            frame.masked = masked;
            try {
                // validate rejects a malformed frame. Its error is wrapped as a send failure, so
                // syncSubscriptions treats it like any other send error and schedules a reconnect.
                frame.validate();
            }
            catch (WebSocketFrameException error) {
                throw new WebSocketSendException(error);
            }
            engine.sendFrames(Collections.singletonList(frame));
            return;
        }
        cs.v("Cannot send 'null' data to a WebSocketImpl.");
    }

    /**
     * Same lookup as firstDouble, rounded with Math.round, so "12.5" gives 13 and "1,000" gives
     * 1000. It returns 0 when no key has a parsable value, and callers cannot tell that from a
     * real zero.
     */
    public static long firstLong(JSONObject json, String ... keys) {
        String[] stringArray = keys;
        int n = stringArray.length;
        for (int i = 0; i < n; ++i) {
            long value;
            String raw = stringArray[i];
            String text = json.optString(raw, "").replace(",", "").trim();
            if (text.isEmpty()) continue;
            try {
                value = Math.round(Double.parseDouble(text));
            }
            catch (NumberFormatException error) {
                continue;
            }
            return value;
        }
        return 0L;
    }

    /**
     * Returns the first trimmed, non-blank value among the keys, or an empty string, so one parser
     * accepts replies that spell a field differently.
     */
    public static String firstString(JSONObject json, String ... keys) {
        String[] stringArray = keys;
        int n = stringArray.length;
        for (int i = 0; i < n; ++i) {
            String raw = stringArray[i];
            String text = json.optString(raw, "").trim();
            if (text.isEmpty()) continue;
            return text;
        }
        return "";
    }

    /**
     * Hashes the server base URL, app key, app secret and account number with SHA-256 into 64
     * lowercase hex characters. A change to any of them changes the fingerprint, which invalidates
     * the stored token and the cached approval key and forces a new socket.
     */
    public static String tokenFingerprint(AccountConfig account, String baseUrl) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((baseUrl + "|" + account.appKey + "|" + account.appSecret + "|" + account.accountNumber).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : digest) {
            hex.append(String.format(Locale.ROOT, "%02x", new Object[]{item}));
        }
        return hex.toString();
    }

    /**
     * Chooses the real-trading or paper-trading REST server from account.isReal(). Trading and
     * order endpoints use this method, while quotation calls use account.baseUrl().
     */
    public static String baseUrl(AccountConfig account) {
        return account.isReal() ? "https://openapi.koreainvestment.com:9443" : "https://openapivts.koreainvestment.com:29443";
    }

    /**
     * Writes the body in fixed-length streaming mode so the request carries an exact
     * Content-Length. Closing the stream completes the request body before readResponse runs.
     */
    public static void writeJson(HttpURLConnection connection, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
    }

    // Parses `count` realtime stock execution records of `stride` fields each and forwards subscribed ones
    public static void dispatchStockQuotes(KisBroker broker, String[] fields, int count, int stride, String source, Consumer listener) {
        // Each record must span at least 15 fields because offset 14 is read. Without a listener
        // the whole batch is dropped.
        if (listener == null || stride < 15) {
            return;
        }
        // Record i starts at i * stride. Example: count 3 and stride 46 read records at 0, 46 and
        // 92, and the loop stops early if fields ends before base + 14 of a record.
        for (int index = 0; index < count; index++) {
            int base = index * stride;
            int last = base + 14;
            if (last >= fields.length) {
                return;
            }
            String code = fields[base].trim();
            long price = Math.round(KisBroker.parseNumber(fields[base + 2]));
            // Records with no code or a non-positive price are skipped, not treated as errors.
            if (code.isEmpty() || price <= 0L) continue;
            // Membership is checked under lock because subscribeExecutions replaces the set from
            // another thread; a record for a code removed a moment ago is discarded.
            synchronized (broker.lock) {
                if (!broker.stockSubscriptions.contains(code)) {
                    continue;
                }
            }
            // The quote is stamped with the local receive time, and the raw time field at offset 1
            // goes to QuoteSourceTime together with it.
            long now = System.currentTimeMillis();
            RealtimeQuote quote = new RealtimeQuote(code, price, Math.round(KisBroker.parseNumber(fields[base + 4])), KisBroker.parseNumber(fields[base + 5]),
                    Math.round(KisBroker.parseNumber(fields[base + 12])), Math.round(KisBroker.parseNumber(fields[base + 13])), Math.round(KisBroker.parseNumber(fields[last])),
                    Math.round(KisBroker.parseNumber(fields[base + 10])), Math.round(KisBroker.parseNumber(fields[base + 11])), Math.round(KisBroker.parseNumber(fields[base + 8])),
                    Math.round(KisBroker.parseNumber(fields[base + 9])), now, source,
                    QuoteSourceTime.domesticStock(fields[base + 1], now));
            listener.accept(quote);
        }
    }

    /**
     * Detaches the current socket before closing it, so later events from that socket no longer
     * match this.socket and scheduleReconnect ignores them. The active-subscription set and
     * approval key are cleared because they belong to the dropped socket. The wanted stock codes
     * and futures stream stay set for the next connection. Errors while closing are swallowed, so
     * a reset always finishes.
     */
    public final void resetConnection(String state) {
        SocketSession currentSocket = socket;
        socket = null;
        connectionFingerprint = "";
        nightSubscriptions.clear();
        wsApprovalKey = "";
        connectionState = state;
        if (currentSocket != null) {
            try {
                currentSocket.close();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Returns at once while the back-off window set by scheduleReconnect is running. A socket
     * opened with the same credentials is reused: an open one only has its subscriptions synced,
     * and one still opening is left alone. Otherwise the old socket is reset, an approval key is
     * reused or issued, and a new socket is created and connected. For a new socket this method
     * sends no subscriptions itself.
     */
    public final void ensureConnected(AccountConfig account) throws Exception {
        String fingerprint = KisBroker.tokenFingerprint(account, account.baseUrl());
        long now = System.currentTimeMillis();
        if (now < this.retryAfterMillis) {
            return;
        }
        if (this.socket != null && fingerprint.equals(this.connectionFingerprint)) {
            if (this.socket.engine.isOpen()) {
                this.syncSubscriptions();
                return;
            }
            // A socket that is still opening is kept unless it is closing, closed or older than 15 seconds
            if (this.socket.engine.readyState != 4 && this.socket.engine.readyState != 3 && now - this.lastConnectAttemptMillis < 15000L) {
                return;
            }
        }
        // Resetting first clears the tracked subscriptions, so the socket created below starts
        // with nothing marked as sent.
        this.resetConnection("연결 준비");
        String approvalKey;
        // The approval-key step is synchronized on the instance, the same monitor
        // openAuthorizedConnection uses for the REST token, so two threads cannot both issue a
        // key.
        synchronized (this) {
            String fingerprint2 = KisBroker.tokenFingerprint(account, account.baseUrl());
            long nowMillis = System.currentTimeMillis();
            // A cached key is reused only for the same credential fingerprint and before it
            // expires; otherwise a new key is requested once the rate limiter admits the call.
            if (fingerprint2.equals(this.approvalFingerprint) && !this.cachedApprovalKey.isEmpty() && nowMillis < this.tokenExpiresAtMillis) {
                approvalKey = this.cachedApprovalKey;
            } else {
                RateLimiter.acquire(account.baseUrl(), account.appKey, account.baseUrl() + "/oauth2/Approval");
                HttpURLConnection connection = (HttpURLConnection)new URL(account.baseUrl() + "/oauth2/Approval").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(25000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                JSONObject body = new JSONObject();
                body.put("grant_type", (Object)"client_credentials");
                body.put("appkey", (Object)account.appKey);
                body.put("secretkey", (Object)account.appSecret);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                SecureStore response;
                try {
                    response = KisBroker.readResponse(connection);
                }
                finally {
                    connection.disconnect();
                }
                approvalKey = ((JSONObject)response.data).optString("approval_key", "");
                // An empty key aborts the connection with the broker's own error text, and nothing
                // is cached.
                if (approvalKey.isEmpty()) {
                    throw KisBroker.kisError("실시간 시세 접속키 발급 실패", (JSONObject)response.data);
                }
                this.cachedApprovalKey = approvalKey;
                this.approvalFingerprint = fingerprint2;
                // 43,200,000 ms is 12 hours. Example: a key issued at t is reused until t + 12 h,
                // unless scheduleReconnect clears it after an approval-related error.
                this.tokenExpiresAtMillis = nowMillis + 43200000L;
            }
        }
        // The socket endpoint follows account.isDataReal(), while the fingerprint above is built
        // from account.baseUrl().
        WebSocketClient webSocket = new WebSocketClient(this, new URI(account.isDataReal() ? "ws://ops.koreainvestment.com:21000/tryitout" : "ws://ops.koreainvestment.com:31000/tryitout"), new ProtocolDraftConfig(Collections.EMPTY_LIST, Collections.singletonList(new WebSocketExtension()), Integer.MAX_VALUE));
        // Connection-lost detection with a 20 second timeout
        synchronized (webSocket.connectionLostLock) {
            // The timeout is stored first. A non-positive value stops the timer; otherwise a
            // running client has each connection's last-pong time reset before the timer restarts,
            // so an old timestamp does not trip the new timeout.
            if ((webSocket.connectionLostTimeoutNanos = TimeUnit.SECONDS.toNanos(20)) <= 0L) {
                webSocket.log.trace("Connection lost timer stopped");
                webSocket.cancelConnectionLostTimer();
            } else if (webSocket.running) {
                webSocket.log.trace("Connection lost timer restarted");
                try {
                    ArrayList connections = new ArrayList<>(Collections.singletonList(webSocket.engine));
                    int size = connections.size();
                    int index = 0;
                    while (index < size) {
                        Object item = connections.get(index);
                        index++;
                        WebSocketBase connection = (WebSocketBase)item;
                        if (connection instanceof WebSocketTimedBase) {
                            ((WebSocketTimedBase)connection).lastPongNanos = System.nanoTime();
                        }
                    }
                }
                catch (Exception error) {
                    webSocket.log.error("Exception during connection lost restart", error);
                }
                webSocket.restartConnectionLostTimer();
            }
        }
        // State is set before connect() so that scheduleReconnect, which acts only on the current
        // socket, accepts failures reported for this one.
        this.socket = webSocket;
        this.connectionFingerprint = fingerprint;
        this.wsApprovalKey = approvalKey;
        // now was taken before any approval request, so a slow key request uses up part of the
        // 15-second grace period.
        this.lastConnectAttemptMillis = now;
        this.connectionState = "연결 중";
        this.connectionError = "";
        // A runtime failure during connect schedules a retry five seconds out and is still thrown
        // to the caller.
        try {
            webSocket.connect();
        }
        catch (RuntimeException error4) {
            this.scheduleReconnect(webSocket, KisBroker.errorMessage(error4), 5000L);
            throw error4;
        }
    }

    /**
     * Ignored when the given socket is no longer current. Error text that mentions the approval
     * key or authentication drops the cached approval key, so the next attempt issues a fresh one.
     * The back-off never shortens and is at least one second: with delay 5000 at time t,
     * retryAfterMillis becomes max(old, t + 5000), and a delay of 0 still gives t + 1000.
     */
    public final void scheduleReconnect(WebSocketClient webSocket, String error, long delayMillis) {
        Object object = this.lock;
        synchronized (object) {
            if (this.socket != webSocket) {
                return;
            }
            String upper = error.toUpperCase(Locale.ROOT);
            if (upper.contains("APPROVAL") || upper.contains("접속키") || upper.contains("인증")) {
                this.cachedApprovalKey = "";
                this.tokenExpiresAtMillis = 0L;
            }
            this.connectionState = "재연결 대기";
            this.connectionError = error.trim().isEmpty() ? "실시간 연결 오류" : error;
            this.retryAfterMillis = Math.max(this.retryAfterMillis, System.currentTimeMillis() + Math.max(1000L, delayMillis));
            // resetConnection writes the same waiting text to connectionState and leaves
            // connectionError as set above.
            this.resetConnection("재연결 대기");
        }
    }

    /**
     * Queries one day's market-wide investor net buying, passing the same date in both date
     * parameters. The output may come as an object or as an array, in which case its first element
     * is used. A reply without all three flow fields gives StockInfo.withErrorAndSource with an
     * empty error, and fetchInvestorFlow then tries an earlier day.
     */
    public final StockInfo fetchInvestorDaily(AccountConfig account, String symbol, String label, LocalDate date) {
        LinkedHashMap params;
        String day = date.format(DateTimeFormatter.BASIC_ISO_DATE);
        params = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", "U", "FID_INPUT_ISCD", symbol, "FID_INPUT_DATE_1", day, "FID_INPUT_ISCD_1", label, "FID_INPUT_DATE_2", day, "FID_INPUT_ISCD_2", symbol);
        JSONObject body = (JSONObject)KisBroker.this.getWithRetry(account, account.baseUrl(), "/uapi/domestic-stock/v1/quotations/inquire-investor-daily-by-market", "FHPTJ04040000", "", params, false).data;
        KisBroker.requireSuccess(body);
        JSONObject output = body.optJSONObject("output");
        if (output == null) {
            JSONArray rows = body.optJSONArray("output");
            output = rows == null || rows.length() == 0 ? null : rows.optJSONObject(0);
        }
        if (!KisBroker.hasInvestorFlow(output)) {
            return StockInfo.withErrorAndSource("", "일별");
        }
        // The reply's own business date is preferred; the requested day is used only when the
        // reply has none.
        String resultDate = KisBroker.firstString(output, "stck_bsop_date", "bsop_date", "date");
        if (resultDate.isEmpty()) {
            resultDate = day;
        }
        return KisBroker.parseInvestorFlow(output, resultDate, "일별");
    }

    /**
     * Uses the intraday by-market query when the account uses real data and the session is inside
     * its monitoring window, dating the result today in Seoul time. Otherwise it tries the daily
     * query for the latest weekday, then for the weekday before. Failures are returned as error
     * results labelled with their source rather than thrown, so a snapshot can still be shown.
     */
    public final StockInfo fetchInvestorFlow(AccountConfig account, String symbol, String label) {
        if (account.isDataReal() && KoreaMarketSession.isMonitoringWindow(ExchangeRouter.isRealTradingSupported(account))) {
            LinkedHashMap params;
            String baseUrl;
            try {
                params = KisBroker.mapOf("FID_INPUT_ISCD", label, "FID_INPUT_ISCD_2", symbol);
                baseUrl = account.baseUrl();
            }
            catch (Exception error) {
                return StockInfo.withErrorAndSource(KisBroker.errorMessage(error), "장중");
            }
            try {
                JSONObject body = (JSONObject)this.getWithRetry(account, baseUrl, "/uapi/domestic-stock/v1/quotations/inquire-investor-time-by-market", "FHPTJ04030000", "", params, false).data;
                KisBroker.requireSuccess(body);
                JSONObject output = body.optJSONObject("output");
                if (output == null) {
                    JSONArray rows = body.optJSONArray("output");
                    output = rows == null || rows.length() == 0 ? null : rows.optJSONObject(0);
                }
                if (!KisBroker.hasInvestorFlow(output)) {
                    return StockInfo.withErrorAndSource("장중 수급 금액 응답 없음", "장중");
                }
                String today = LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE);
                return KisBroker.parseInvestorFlow(output, today, "장중");
            }
            catch (Exception error) {
                return StockInfo.withErrorAndSource(KisBroker.errorMessage(error), "장중");
            }
        }
        // Steps back over Saturday (6) and Sunday (7), so a Sunday request starts at Friday.
        // Public holidays are not skipped here; the second attempt below covers one missing day.
        LocalDate found = LocalDate.now(ZoneId.of("Asia/Seoul"));
        while (found.getDayOfWeek().getValue() >= 6) {
            found = found.minusDays(1L);
        }
        try {
            StockInfo result = this.fetchInvestorDaily(account, symbol, label, found);
            if (result.available) {
                return result;
            }
            // Example: when found is Monday, previous steps from Sunday back to Friday.
            LocalDate previous = found.minusDays(1L);
            while (previous.getDayOfWeek().getValue() >= 6) {
                previous = previous.minusDays(1L);
            }
            StockInfo previousResult = this.fetchInvestorDaily(account, symbol, label, previous);
            if (previousResult.available) {
                return previousResult;
            }
            return StockInfo.withErrorAndSource("시장 수급 금액 응답 없음", "일별");
        }
        catch (Exception error) {
            return StockInfo.withErrorAndSource(KisBroker.errorMessage(error), "일별");
        }
    }

    /**
     * Pages through the daily order and execution ledger and returns the raw rows. The paper
     * server gets a higher page cap, 200 against 100. Each request passes the previous page's
     * context keys and, after the first, tr_cont "N".
     */
    public final ArrayList fetchOrders(AccountConfig account, String startDateYmd, String endDateYmd, boolean archived) {
        try {
            KisBroker.requireAccount(account);
            ArrayList rows = new ArrayList<>();
            // The TR id depends on both the server, real or paper, and the archived flag, which
            // selects the ledger for older periods.
            String trId = account.isReal() ? archived ? "CTSC9215R" : "TTTC0081R" : archived ? "VTSC9215R" : "VTTC0081R";
            int maxPages = account.isReal() ? 100 : 200;
            HashSet seenKeys = new HashSet<>();
            int page = 0;
            String trCont = "";
            String forwardKey = "";
            String nextKey = "";
            while (page < maxPages) {
                LinkedHashMap params = KisBroker.mapOf("CANO", account.accountNumber, "ACNT_PRDT_CD", account.productCode, "INQR_STRT_DT",
                        startDateYmd, "INQR_END_DT", endDateYmd, "SLL_BUY_DVSN_CD", "00", "PDNO", "", "CCLD_DVSN", "00", "INQR_DVSN", "00",
                        "INQR_DVSN_3", "00", "ORD_GNO_BRNO", "", "ODNO", "", "INQR_DVSN_1", "", "CTX_AREA_FK100", forwardKey,
                        "CTX_AREA_NK100", nextKey, "EXCG_ID_DVSN_CD", "ALL");
                SecureStore response = this.getWithRetry(account, KisBroker.baseUrl(account), "/uapi/domestic-stock/v1/trading/inquire-daily-ccld", trId, trCont, params, true);
                JSONObject body = (JSONObject)response.data;
                KisBroker.requireSuccess(body);
                JSONArray output = body.optJSONArray("output1");
                if (output == null) {
                    cs.throwIllegalState("증권사 주문 원장 응답 누락");
                    return null;
                }
                for (int index = 0; index < output.length(); index++) {
                    rows.add(output.getJSONObject(index));
                }
                forwardKey = body.optString("ctx_area_fk100", "");
                nextKey = body.optString("ctx_area_nk100", "");
                // The tr_cont response header controls paging: M or F means more pages, and empty,
                // D or E means done. Any other value stops with an error rather than returning
                // part of the ledger.
                String nextState = (String)((LinkedHashMap)response.entries).getOrDefault("tr_cont", "");
                if (!"M".equalsIgnoreCase(nextState) && !"F".equalsIgnoreCase(nextState)) {
                    if ("".equals(nextState) || "D".equalsIgnoreCase(nextState) || "E".equalsIgnoreCase(nextState)) {
                        return rows;
                    }
                    cs.throwIllegalState("증권사 주문 원장 연속조회 상태 확인 필요");
                    return null;
                }
                // A continuation without a next key, or with a key pair already seen, would loop
                // forever or miss rows, so both stop the fetch.
                if (nextKey == null || nextKey.trim().isEmpty()) {
                    cs.throwIllegalState("증권사 주문 원장 연속조회 키 누락");
                    return null;
                }
                if (!seenKeys.add(forwardKey + "\n" + nextKey)) {
                    cs.throwIllegalState("증권사 체결 연속조회 키가 반복되어 전체 내역을 확인하지 못했습니다.");
                    return null;
                }
                // Reaching the cap stops the fetch rather than returning a cut-off ledger; on a
                // real account this happens when the 100th page still reports more rows.
                if (++page >= maxPages) {
                    cs.throwIllegalState("증권사 체결내역이 조회 한도를 초과했습니다. 조회 기간을 줄여 다시 시도하세요.");
                    return null;
                }
                trCont = "N";
            }
            return rows;
        }
        catch (JSONException error) {
            throw KisBroker.sneakyThrow(error);
        }
    }

    /**
     * Encodes params as a UTF-8 query string in map order and performs the GET. Each attempt opens
     * a fresh authorized connection, so a renewed token is picked up. Without retry the first
     * failure is rethrown. With retry, up to three more attempts follow when some exception in the
     * cause chain qualifies. Every failure leaves unchecked.
     */
    public final SecureStore getWithRetry(AccountConfig account, String baseUrl, String path, String trId, String trCont, LinkedHashMap params, boolean retry) {
        try {
            StringBuilder url = new StringBuilder(baseUrl);
            url.append(path);
            url.append('?');
            for (Map.Entry entry : (Set<Map.Entry>)params.entrySet()) {
                // An ampersand goes before every pair except the first, which is detected by the
                // trailing '?'. With no params the URL ends in '?'.
                if (url.charAt(url.length() - 1) != '?') {
                    url.append('&');
                }
                String key = (String)entry.getKey();
                Charset charset = StandardCharsets.UTF_8;
                url.append(URLEncoder.encode(key, charset.name()));
                url.append('=');
                url.append(URLEncoder.encode((String)entry.getValue(), charset.name()));
            }
            int attempt = 0;
            attempts:
            while (true) {
                try {
                    HttpURLConnection connection = this.openAuthorizedConnection(account, baseUrl, url.toString(), "GET", trId, trCont);
                    try {
                        return KisBroker.readResponse(connection);
                    }
                    finally {
                        connection.disconnect();
                    }
                }
                catch (Exception error) {
                    if (retry) {
                        // Retry only when some cause in the chain is a transient network or rate-limit failure
                        Throwable cause = error;
                        while (cause != null) {
                            // Typed failures from readResponse, for rate limits and a delayed
                            // quote service, qualify directly, as do the listed socket-level
                            // exceptions.
                            if (!(cause instanceof KisRateLimitException) && !(cause instanceof MarketDataException) && !(cause instanceof SocketTimeoutException)
                                    && !(cause instanceof ConnectException) && !(cause instanceof NoRouteToHostException)
                                    && !(cause instanceof UnknownHostException) && !(cause instanceof SocketException)) {
                                if (!(cause instanceof IOException)) {
                                    cause = cause.getCause();
                                    continue;
                                }
                                // Any other IOException qualifies only when its message mentions a
                                // timeout, a reset, an abort or an unexpected end; otherwise the
                                // walk moves on to its cause.
                                String message = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase(Locale.ROOT);
                                if (!message.contains("timeout") && !message.contains("timed out")
                                        && !message.contains("connection reset") && !message.contains("connection aborted")
                                        && !message.contains("unexpected end")) {
                                    cause = cause.getCause();
                                    continue;
                                }
                            }
                            // Delays come from KrxSupport.RETRY_DELAYS_MILLIS, indexed by attempt
                            // and capped at index 2. Example: failures on attempts 0, 1 and 2 wait
                            // delays[0], delays[1] and delays[2], and a fourth failure is
                            // rethrown. An InterruptedException from the sleep is rethrown
                            // unchecked.
                            if (attempt < 3) {
                                long[] delays = KrxSupport.RETRY_DELAYS_MILLIS;
                                Thread.sleep(attempt < 0 ? delays[0] : delays[Math.min(attempt, 2)]);
                                attempt++;
                                continue attempts;
                            }
                            break;
                        }
                    }
                    // Reached when retries are used up or no cause in the chain qualified; the
                    // original exception is rethrown, not the cause that matched.
                    throw error;
                }
            }
        }
        catch (Exception error) {
            throw KisBroker.sneakyThrow(error);
        }
    }

    /**
     * Returns a request that is not yet connected, carrying the bearer token, app credentials, TR
     * id and customer type; the caller sends it. The token is reused from prefs unless it is
     * missing, expires within 60 seconds, or was issued for another credential fingerprint, in
     * which case a new one is fetched first. The check and refresh run under the instance monitor,
     * so callers arriving at the same time wait for one refresh.
     */
    public final HttpURLConnection openAuthorizedConnection(AccountConfig account, String baseUrl, String url, String method, String trId, String trCont)
            throws IOException, InterruptedException, NoSuchAlgorithmException, MarketDataException, KisRateLimitException, JSONException {
        String token;
        synchronized (this) {
            String expiresText = prefs.get("kis_token_expires_at");
            long expiresAt = 0L;
            try {
                // A missing or malformed stored expiry leaves the value at 0, which forces a
                // refresh.
                expiresAt = Long.parseLong(expiresText);
            }
            catch (Exception error) {
            }
            token = prefs.get("kis_access_token");
            String fingerprint = KisBroker.tokenFingerprint(account, baseUrl);
            if (token.isEmpty() || expiresAt <= System.currentTimeMillis() + 60000L
                    || !fingerprint.equals(prefs.get("kis_token_fingerprint"))) {
                RateLimiter.acquire(baseUrl, account.appKey, baseUrl + "/oauth2/tokenP");
                HttpURLConnection connection = (HttpURLConnection)new URL(baseUrl + "/oauth2/tokenP").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(25000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                JSONObject body = new JSONObject();
                body.put("grant_type", "client_credentials");
                body.put("appkey", account.appKey);
                body.put("appsecret", account.appSecret);
                KisBroker.writeJson(connection, body);
                SecureStore response;
                try {
                    response = KisBroker.readResponse(connection);
                }
                finally {
                    connection.disconnect();
                }
                token = ((JSONObject)response.data).optString("access_token", "");
                JSONObject json = (JSONObject)response.data;
                if (token.isEmpty()) {
                    throw KisBroker.sneakyThrow(KisBroker.kisError("KIS 토큰 발급에 실패했습니다.", json));
                }
                // The lifetime has a floor of 300 seconds and defaults to 86,400 when absent.
                // Example: expires_in 86400 stores now + 86,400,000 ms, and the token is renewed
                // from 60 seconds before that time.
                long expiresInSeconds = Math.max(300L, json.optLong("expires_in", 86400L));
                prefs.put("kis_access_token", token);
                prefs.put("kis_token_expires_at", String.valueOf(expiresInSeconds * 1000L + System.currentTimeMillis()));
                prefs.put("kis_token_fingerprint", fingerprint);
            }
        }
        // Every request, including one that has just refreshed the token, passes the rate limiter
        // for its own URL.
        RateLimiter.acquire(baseUrl, account.appKey, url);
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("authorization", "Bearer ".concat(token));
        connection.setRequestProperty("appkey", account.appKey);
        connection.setRequestProperty("appsecret", account.appSecret);
        connection.setRequestProperty("tr_id", trId);
        connection.setRequestProperty("custtype", "P");
        // tr_cont is sent only on continuation pages; the first page leaves the header out.
        if (!trCont.isEmpty()) {
            connection.setRequestProperty("tr_cont", trCont);
        }
        return connection;
    }

    /**
     * Sends a JSON POST to the trading server after the usual token check and returns the parsed
     * reply. Unlike getWithRetry it never retries, so each call sends the request once.
     */
    public final SecureStore postJson(AccountConfig account, String path, String trId, JSONObject body) throws IOException,
            InterruptedException, NoSuchAlgorithmException, MarketDataException, KisRateLimitException, JSONException {
        String base = KisBroker.baseUrl(account);
        HttpURLConnection connection = this.openAuthorizedConnection(account, base, base.concat(path), "POST", trId, "");
        SecureStore response;
        try {
            connection.setDoOutput(true);
            KisBroker.writeJson(connection, body);
            response = KisBroker.readResponse(connection);
        }
        finally {
            connection.disconnect();
        }
        return response;
    }

    /**
     * Returns the KOSPI200 futures front-month code from one of two master files, cached
     * separately for each flag. A fresh download unzips the first .mst entry, decodes it as MS949
     * and lets NightFuturesContract pick the code, and a valid code is cached for 6 hours. A
     * failed download, an empty pick or a code without a REST form all fall back to a code derived
     * from today's Seoul date, cached for only 30 minutes so the download is tried again soon. The
     * method is synchronized, so callers never download at the same time.
     */
    public final synchronized String frontMonthCode(boolean dayTime) {
        long now = System.currentTimeMillis();
        String cached = dayTime ? this.indexFrontCode : this.dayFrontCode;
        long expiresAt = dayTime ? this.indexFrontCodeExpiresAtMillis : this.dayFrontCodeExpiresAtMillis;
        if (!cached.isEmpty() && now < expiresAt) {
            return cached;
        }
        String source = dayTime ? "https://new.real.download.dws.co.kr/common/master/fo_idx_code_mts.mst.zip" : "https://new.real.download.dws.co.kr/common/master/fo_cme_code.mst.zip";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(source).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", "AVS-Mobile");
            ByteArrayOutputStream attachedCode = new ByteArrayOutputStream();
            ZipInputStream input = new ZipInputStream(connection.getInputStream());
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    int read;
                    // Directories and entries not ending in .mst are skipped, and only the first
                    // .mst entry is read.
                    if (entry.isDirectory() || !entry.getName().endsWith(".mst")) continue;
                    while ((read = ((InputStream)input).read(buffer)) >= 0) {
                        attachedCode.write(buffer, 0, read);
                    }
                    break;
                }
            }
            finally {
                ((InputStream)input).close();
            }
            String code = NightFuturesContract.selectKospi200FrontCode(new String(attachedCode.toByteArray(), Charset.forName("MS949")));
            // A code that has no REST form is treated as not found, so the fallback applies.
            if (NightFuturesContract.kospi200RestCode(code).isEmpty()) {
                code = "";
            }
            if (!code.isEmpty()) {
                if (dayTime) {
                    this.indexFrontCode = code;
                    // 21,600,000 ms is 6 hours.
                    this.indexFrontCodeExpiresAtMillis = now + 21600000L;
                } else {
                    this.dayFrontCode = code;
                    this.dayFrontCodeExpiresAtMillis = now + 21600000L;
                }
                return code;
            }
        }
        catch (Exception error) {
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // 1,800,000 ms is 30 minutes. Example: after a failure at t the fallback is returned until
        // t + 30 min, and then the download is tried again.
        String fallback = NightFuturesContract.fallbackKospi200FrontCode(LocalDate.now(ZoneId.of("Asia/Seoul")));
        if (dayTime) {
            this.indexFrontCode = fallback;
            this.indexFrontCodeExpiresAtMillis = now + 1800000L;
            return fallback;
        }
        this.dayFrontCode = fallback;
        this.dayFrontCodeExpiresAtMillis = now + 1800000L;
        return fallback;
    }

    /**
     * Fetches the current quotation for one stock with retry and returns its output object, or an
     * empty object when the reply has none, so callers read fields with defaults.
     */
    @Override
    public final JSONObject fetchQuoteJson(AccountConfig account, String symbol) {
        KisBroker.requireAccount(account);
        LinkedHashMap params = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", KoreaMarketSession.quotationMarketCode(), "FID_INPUT_ISCD", symbol);
        JSONObject json = (JSONObject)KisBroker.this.getWithRetry(account, account.baseUrl(), "/uapi/domestic-stock/v1/quotations/inquire-price", "FHKST01010100", "", params, true).data;
        KisBroker.requireSuccess(json);
        try {
            return json.optJSONObject("output") == null ? new JSONObject() : json.getJSONObject("output");
        }
        catch (JSONException error) {
            throw KisBroker.sneakyThrow(error);
        }
    }

    /**
     * Points the realtime futures stream at the contract for the current Seoul session and
     * connects. The session decides the TR id and label, and frontMonthCode supplies the contract.
     * An empty realtime code aborts before any state changes.
     */
    @Override
    public final void streamIndexQuote(AccountConfig account, Consumer listener) throws Exception {
        KisBroker.requireAccount(account);
        if (account.broker != AccountConfig.Broker.KIS) {
            throw new Exception("KRX 야간선물 실시간 시세는 한국투자증권 연결이 필요합니다.");
        }
        LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Seoul"));
        boolean dayTime = NightFuturesContract.isDaySession(now);
        String sessionLabel = NightFuturesContract.sessionLabel(now);
        String trId = NightFuturesContract.realtimeTrId(now);
        String frontCode = this.frontMonthCode(dayTime);
        String futuresCode = NightFuturesContract.kospi200RealtimeCode(frontCode);
        if (futuresCode.isEmpty()) {
            throw new Exception(sessionLabel + " 종목코드 조회 실패");
        }
        Object object = this.lock;
        synchronized (object) {
            // Switching TR id or contract resets lastNightPrice to zero, so a price from the
            // previous stream is not carried over.
            if (!trId.equals(this.nightTrId) || !futuresCode.equals(this.nightFrontCode)) {
                this.lastNightPrice = 0.0;
            }
            this.nightQuoteListener = listener;
            this.nightTrId = trId;
            this.nightFrontCode = futuresCode;
            this.nightSessionLabel = sessionLabel;
            // Connecting under lock keeps the stream fields and the socket in step with a
            // concurrent subscribeExecutions; for an open socket ensureConnected just resyncs the
            // subscriptions.
            this.ensureConnected(account);
        }
    }

    /**
     * Brings the socket's subscriptions in line with the wanted state: every stock code under
     * stockTrId, plus the futures stream, whose H0MFCNT0 TR also gets an H0MFASP0 key for the same
     * contract. Keys no longer wanted are unsubscribed first and missing ones subscribed after,
     * and nightSubscriptions is updated after each successful send. Nothing happens while the
     * socket is absent or not open.
     */
    public final void syncSubscriptions() {
        WebSocketClient webSocket = this.socket;
        if (webSocket == null || !webSocket.engine.isOpen()) {
            return;
        }
        LinkedHashSet<String> desired = new LinkedHashSet<String>();
        Iterator<String> stockIterator = this.stockSubscriptions.iterator();
        while (stockIterator.hasNext()) {
            String code = stockIterator.next();
            desired.add(this.stockTrId + "|" + code);
        }
        if (!this.nightTrId.isEmpty() && !this.nightFrontCode.isEmpty()) {
            desired.add(this.nightTrId + "|" + this.nightFrontCode);
            if ("H0MFCNT0".equals(this.nightTrId)) {
                desired.add("H0MFASP0|" + this.nightFrontCode);
            }
        }
        try {
            // Iterates over a copy because keys are removed from the set during the loop.
            Iterator<String> activeIterator = new ArrayList<String>(this.nightSubscriptions).iterator();
            while (activeIterator.hasNext()) {
                String key = activeIterator.next();
                if (desired.contains(key)) continue;
                // Keys have the form "trId|code" and are split at the first bar only.
                String[] parts = key.split("\\|", 2);
                KisBroker.sendSubscribe(webSocket, this.wsApprovalKey, parts[0], parts[1], "2");
                this.nightSubscriptions.remove(key);
            }
            Iterator<String> desiredIterator = desired.iterator();
            while (desiredIterator.hasNext()) {
                String key = desiredIterator.next();
                if (this.nightSubscriptions.contains(key)) continue;
                String[] parts = key.split("\\|", 2);
                KisBroker.sendSubscribe(webSocket, this.wsApprovalKey, parts[0], parts[1], "1");
                this.nightSubscriptions.add(key);
            }
        }
        catch (Exception error) {
            this.scheduleReconnect(webSocket, KisBroker.errorMessage(error), 5000L);
        }
    }

    /**
     * Returns price candles for a stock. Intraday intervals page backwards through today's minute
     * bars and aggregate them, while day, week and month intervals use a single period query. A
     * null interval is treated as daily.
     */
    @Override
    public final List fetchCandles(AccountConfig account, String symbol, int count, ChartInterval interval) throws JSONException {
        KisBroker.requireAccount(account);
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        DateTimeFormatter fmt = DateTimeFormatter.BASIC_ISO_DATE;
        ChartInterval safeInterval = interval == null ? ChartInterval.DAY : interval;
        if (safeInterval.isIntraday()) {
            // Example: count 20 at a 5-minute span wants 100 one-minute points, read 30 per page,
            // so (100 + 29) / 30 = 4 pages. The point target is capped at 300 and the page count
            // at 10.
            int requestedCount = Math.max(1, count);
            int minutes = Math.max(1, safeInterval.minuteSpan);
            int targetPoints = Math.min(300, requestedCount * minutes);
            int pages = Math.max(1, Math.min(10, (targetPoints + 29) / 30));
            LocalTime requestTime = LocalTime.now(ZoneId.of("Asia/Seoul"));
            DayOfWeek today2 = LocalDate.now(ZoneId.of("Asia/Seoul")).getDayOfWeek();
            // On weekends, or outside 09:00 to 15:30, the cursor starts at the close, 153000;
            // otherwise it starts at the current time.
            String cursor = today2 == DayOfWeek.SATURDAY || today2 == DayOfWeek.SUNDAY || requestTime.isBefore(LocalTime.of(9, 0)) || requestTime.isAfter(LocalTime.of(15, 30)) ? "153000" : requestTime.format(DateTimeFormatter.ofPattern("HHmmss", Locale.KOREA));
            LinkedHashMap points = new LinkedHashMap();
            for (int page = 0; page < pages && points.size() < targetPoints; ++page) {
                LinkedHashMap params = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", "J", "FID_INPUT_ISCD", symbol, "FID_INPUT_HOUR_1", cursor, "FID_PW_DATA_INCU_YN", "Y", "FID_ETC_CLS_CODE", "");
                JSONObject body = (JSONObject)KisBroker.this.getWithRetry(account, account.baseUrl(), "/uapi/domestic-stock/v1/quotations/inquire-time-itemchartprice", "FHKST03010200", "", params, true).data;
                KisBroker.requireSuccess(body);
                JSONArray rows = body.optJSONArray("output2");
                if (rows == null || rows.length() == 0) break;
                int before = points.size();
                String oldestText = "";
                // Rows are skipped when they lack a six-digit time, a valid strict date and time,
                // or a positive close. A missing open, high or low is filled in from the open and
                // close.
                for (int index = 0; index < rows.length() && points.size() < targetPoints; ++index) {
                    JSONObject row = rows.optJSONObject(index);
                    if (row == null) continue;
                    String time = KisBroker.firstString(row, "stck_cntg_hour");
                    // oldestText keeps the time of the last row with a well-formed time, and that
                    // time becomes the next page's cursor.
                    if (!time.matches("\\d{6}")) continue;
                    oldestText = time;
                    String date = KisBroker.firstString(row, "stck_bsop_date");
                    String time2 = KisBroker.firstString(row, "stck_cntg_hour");
                    String timestamp2 = "";
                    if (date.matches("\\d{8}") && time2.matches("\\d{6}")) {
                        try {
                            LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
                            LocalTime.parse(time2, DateTimeFormatter.ofPattern("HHmmss").withResolverStyle(ResolverStyle.STRICT));
                            timestamp2 = date + time2;
                        }
                        catch (DateTimeException ignored) {
                        }
                    }
                    if (timestamp2.isEmpty()) continue;
                    long close = Math.max(0L, KisBroker.firstLong(row, "stck_prpr", "stck_clpr"));
                    long open = Math.max(0L, KisBroker.firstLong(row, "stck_oprc"));
                    long high = Math.max(0L, KisBroker.firstLong(row, "stck_hgpr"));
                    long low = Math.max(0L, KisBroker.firstLong(row, "stck_lwpr"));
                    long volume = Math.max(0L, KisBroker.firstLong(row, "cntg_vol", "acml_vol"));
                    if (close <= 0L) continue;
                    if (open <= 0L) {
                        open = close;
                    }
                    if (high <= 0L) {
                        high = Math.max(open, close);
                    }
                    if (low <= 0L) {
                        low = Math.min(open, close);
                    }
                    // Keys are yyyyMMddHHmmss strings. putIfAbsent keeps the first candle seen for
                    // a timestamp when pages overlap.
                    points.putIfAbsent(timestamp2, new PriceCandle(timestamp2, open, high, low, close, volume));
                }
                // Paging stops when a page adds nothing or has no usable time.
                if (points.size() == before || oldestText.isEmpty()) break;
                // The next cursor is one second before the oldest time read, so 100000 becomes
                // 095959. If that parse fails, 085959 stays and ends the loop below.
                cursor = "085959";
                try {
                    cursor = LocalTime.parse(oldestText, DateTimeFormatter.ofPattern("HHmmss", Locale.KOREA)).minusSeconds(1L).format(DateTimeFormatter.ofPattern("HHmmss", Locale.KOREA));
                }
                catch (Exception ignored) {
                }
                // Cursors before 090000 fall before the regular session, so paging ends.
                if (cursor.compareTo("090000") < 0) break;
            }
            // TreeMap puts the string timestamps in time order before they are aggregated into
            // bars of the interval's minutes.
            return CandleSeries.aggregateByMinutes(new ArrayList<PriceCandle>(new TreeMap<String, PriceCandle>(points).values()), minutes, requestedCount);
        }
        String trId = "FHKST03010100";
        String fid = "J";
        // Lookback in months: daily 36 for count ≥ 240, 8 for ≥ 120, otherwise 5; weekly 60; any
        // other interval 180. Example: a daily count of 150 asks for 8 months.
        int months = safeInterval == ChartInterval.DAY ? (count >= 240 ? 36 : count >= 120 ? 8 : 5) : (safeInterval == ChartInterval.WEEK ? 60 : 180);
        LinkedHashMap params2 = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", fid, "FID_INPUT_ISCD", symbol, "FID_INPUT_DATE_1", today.minusMonths(months).format(fmt), "FID_INPUT_DATE_2", today.format(fmt), "FID_PERIOD_DIV_CODE", safeInterval == ChartInterval.DAY ? "D" : (safeInterval == ChartInterval.WEEK ? "W" : "M"), "FID_ORG_ADJ_PRC", "0");
        JSONObject body2 = (JSONObject)KisBroker.this.getWithRetry(account, account.baseUrl(), "/uapi/domestic-stock/v1/quotations/inquire-daily-itemchartprice", trId, "", params2, true).data;
        KisBroker.requireSuccess(body2);
        ArrayList<PriceCandle> candles = new ArrayList<PriceCandle>();
        JSONArray rows = body2.optJSONArray("output2");
        if (rows != null) {
            // Takes the first count rows, at least one, and adds them in reverse order. Example:
            // count 60 against 100 rows reads rows 59 down to 0. Rows that are not objects make
            // getJSONObject throw.
            for (int index = Math.min(Math.max(1, count), rows.length()) - 1; index >= 0; --index) {
                JSONObject row = rows.getJSONObject(index);
                candles.add(new PriceCandle(KisBroker.firstString(row, "stck_bsop_date"), Math.max(0L, KisBroker.firstLong(row, "stck_oprc")), Math.max(0L, KisBroker.firstLong(row, "stck_hgpr")), Math.max(0L, KisBroker.firstLong(row, "stck_lwpr")), Math.max(0L, KisBroker.firstLong(row, "stck_clpr")), Math.max(0L, KisBroker.firstLong(row, "acml_vol"))));
            }
        }
        return candles;
    }

    /**
     * Loads one day's ledger, with the start date as both ends, and turns each row into a
     * BrokerOrderRecord only after strict checks. The first row that fails a check ends the call
     * rather than being skipped. Dates more than three months before today in Seoul use the
     * archived ledger TR.
     */
    @Override
    public final List fetchPendingOrders(AccountConfig account, String startDateYmd) {
        boolean oldOrder = LocalDate.parse(startDateYmd, DateTimeFormatter.BASIC_ISO_DATE).isBefore(LocalDate.now(ZoneId.of("Asia/Seoul")).minusMonths(3L));
        ArrayList<BrokerOrderRecord> yesterdayPending = new ArrayList<BrokerOrderRecord>();
        Iterator iterator = this.fetchOrders(account, startDateYmd, startDateYmd, oldOrder).iterator();
        while (iterator.hasNext()) {
            JSONObject row = (JSONObject)iterator.next();
            // Each required field must be present, non-null and non-blank.
            for (String field : new String[]{"ord_dt", "ord_tmd", "odno", "pdno", "sll_buy_dvsn_cd", "ord_qty", "ord_unpr", "tot_ccld_qty", "rmn_qty", "rjct_qty", "cncl_yn", "ord_dvsn_cd"}) {
                if (!row.isNull(field) && !row.optString(field).trim().isEmpty()) continue;
                cs.throwIllegalState(TextFormatter.concat("주문 원장 필수 정보 누락: ", field));
                return null;
            }
            // The row must belong to the requested date, carry a six-digit time and have side "01"
            // or "02".
            if (!startDateYmd.equals(row.optString("ord_dt")) || !row.optString("ord_tmd").matches("[0-9]{6}") || !"01".equals(row.optString("sll_buy_dvsn_cd")) && !"02".equals(row.optString("sll_buy_dvsn_cd"))) {
                cs.throwIllegalState("주문 원장 날짜·방향·시간 확인 필요");
                return null;
            }
            // The parse throws for digit strings that are not a valid time, for example 256000.
            LocalTime.parse(row.optString("ord_tmd"), DateTimeFormatter.ofPattern("HHmmss"));
            // Quantities and price must be plain non-negative integers, optionally with a zero
            // fraction such as "10.00"; signs, commas and non-zero fractions fail.
            for (String numeric : new String[]{"ord_qty", "ord_unpr", "tot_ccld_qty", "rmn_qty", "rjct_qty"}) {
                if (row.optString(numeric).matches("[0-9]+(?:\\.0+)?")) continue;
                cs.throwIllegalState(TextFormatter.concat("주문 원장 수량·가격 확인 필요: ", numeric));
                return null;
            }
            long orderedQuantity = Math.max(0L, KisBroker.firstLong(row, "ord_qty"));
            // Filled, remaining and rejected quantities may not exceed the ordered quantity, each
            // alone or all together. Example: ordered 10 with filled 4, remaining 6 and rejected 0
            // passes, but remaining 7 makes 11 and fails.
            if (orderedQuantity <= 0L || Math.max(0L, KisBroker.firstLong(row, "tot_ccld_qty")) > orderedQuantity || Math.max(0L, KisBroker.firstLong(row, "rmn_qty")) > orderedQuantity || Math.max(0L, KisBroker.firstLong(row, "rjct_qty")) > orderedQuantity || Math.max(0L, KisBroker.firstLong(row, "tot_ccld_qty")) + Math.max(0L, KisBroker.firstLong(row, "rmn_qty")) + Math.max(0L, KisBroker.firstLong(row, "rjct_qty")) > orderedQuantity) {
                cs.throwIllegalState("주문 원장 수량 불일치");
                return null;
            }
            if (!"Y".equalsIgnoreCase(row.optString("cncl_yn")) && !"N".equalsIgnoreCase(row.optString("cncl_yn"))) {
                cs.throwIllegalState("주문 원장 취소 상태 확인 필요");
                return null;
            }
            String rawOrderDivision = row.optString("ord_dvsn_cd");
            // Division "00" maps to LIMIT and "01" to MARKET. Any other code becomes OTHER, and
            // the raw code is still kept for cancelOrder.
            String orderType = "00".equals(rawOrderDivision) ? "LIMIT" : "01".equals(rawOrderDivision) ? "MARKET" : "OTHER";
            // The exchange field is read under two spellings of its key.
            String exchange = KisBroker.firstString(row, "excg_id_dvsn_cd", "excg_id_dvsn_Cd");
            yesterdayPending.add(new BrokerOrderRecord(KisBroker.toExecution(row), orderedQuantity, Math.max(0L, KisBroker.firstLong(row, "ord_unpr")), Math.max(0L, KisBroker.firstLong(row, "rjct_qty")), orderType, exchange, KisBroker.firstString(row, "ord_gno_brno"), rawOrderDivision, "Y".equalsIgnoreCase(row.optString("cncl_yn"))));
        }
        return yesterdayPending;
    }

    /**
     * Asks the broker for the cash-only buying power at a given price and refuses to go on when
     * the reply lacks the no-credit amount or quantity. The returned unit price is never below the
     * requested price: a request at 10000 with a reported price of 10050 gives 10050, and one with
     * 9900 gives 10000.
     */
    @Override
    public final CashBuyingPower fetchBuyingPower(AccountConfig account, String symbol, long price) throws Exception {
        KisBroker.requireAccount(account);
        // A non-positive price cannot size an order, so the method stops before any request.
        if (price <= 0L) {
            cs.v("현금 매수 한도 계산을 위한 현재가가 없습니다.");
            return null;
        }
        String trId = account.isReal() ? "TTTC8908R" : "VTTC8908R";
        LinkedHashMap params = KisBroker.mapOf("CANO", account.accountNumber, "ACNT_PRDT_CD", account.productCode, "PDNO", symbol, "ORD_UNPR", String.valueOf(price), "ORD_DVSN", "01", "CMA_EVLU_AMT_ICLD_YN", "N", "OVRS_ICLD_YN", "N");
        JSONObject body = (JSONObject)this.getWithRetry(account, KisBroker.baseUrl(account), "/uapi/domestic-stock/v1/trading/inquire-psbl-order", trId, "", params, true).data;
        KisBroker.requireSuccess(body);
        JSONObject output = body.optJSONObject("output");
        if (output == null || !output.has("nrcvb_buy_amt") || !output.has("nrcvb_buy_qty")) {
            throw new Exception("증권사에서 미수 없는 매수 한도를 확인하지 못해 주문을 차단했습니다.");
        }
        long unitPrice = output.has("psbl_qty_calc_unpr") ? Math.max(price, OrderSupport.parseRequiredLong("psbl_qty_calc_unpr", output)) : price;
        return new CashBuyingPower(OrderSupport.parseRequiredLong("nrcvb_buy_amt", output), OrderSupport.parseRequiredLong("nrcvb_buy_qty", output), unitPrice, true);
    }

    /**
     * Daily candles through fetchCandles.
     */
    @Override
    public final List fetchChart(AccountConfig account, String symbol, int count) throws JSONException {
        return this.fetchCandles(account, symbol, count, ChartInterval.DAY);
    }

    /**
     * Builds one execution per ledger row in the range, in ledger order, through toExecution.
     */
    @Override
    public final List fetchPositions(AccountConfig account, String startDateYmd, String endDateYmd, boolean archived) {
        ArrayList executions = new ArrayList<>();
        ArrayList rows = this.fetchOrders(account, startDateYmd, endDateYmd, archived);
        int size = rows.size();
        int index = 0;
        while (index < size) {
            Object row = rows.get(index);
            index++;
            executions.add(KisBroker.toExecution((JSONObject)row));
        }
        return executions;
    }

    /**
     * Milliseconds since lastUpdateMillis, or 0 when it was never set; the value is clamped at 0
     * if the clock moved backwards.
     */
    @Override
    public final long getRequestDelay() {
        return this.lastUpdateMillis <= 0L ? 0L : Math.max(0L, System.currentTimeMillis() - this.lastUpdateMillis);
    }

    /**
     * Snapshot with investor flows included.
     */
    @Override
    public final MarketSnapshot fetchMarketSnapshot(AccountConfig account) {
        return this.fetchSnapshot(account, true);
    }

    /**
     * Replaces the realtime stock subscription set and its listener, then connects, or stops the
     * socket when neither stocks nor the futures stream remain.
     */
    @Override
    public final void subscribeExecutions(AccountConfig account, List codes, Consumer listener) throws Exception {
        KisBroker.requireAccount(account);
        if (account.broker != AccountConfig.Broker.KIS) {
            throw new UnsupportedOperationException("한국투자증권 계좌에서 실시간 체결 시세를 사용할 수 있습니다.");
        }
        LinkedHashSet<String> subscriptionCodes = new LinkedHashSet<String>();
        if (codes != null) {
            for (Object item : codes) {
                String value = (String)item;
                String code = value == null ? "" : value.trim();
                // Accepted codes are either six characters, a digit followed by digits or capital
                // letters, or seven digits; every other code is dropped without notice.
                if (code.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
                    subscriptionCodes.add(code);
                }
                // Collection stops at 30 distinct valid codes. Example: with 35 valid codes the
                // first 30 in input order are kept and then sorted.
                if (subscriptionCodes.size() < 30) continue;
                break;
            }
        }
        ArrayList<String> selectedCodes = new ArrayList<String>(subscriptionCodes);
        Collections.sort(selectedCodes);
        String trId = "H0STCNT0";
        String exchange = "KRX";
        // The feed TR follows the market phase: the NXT pre-market and after-market phases use the
        // NXT feed, the SOR main and both-after phases use the integrated feed, and every other
        // phase uses the KRX feed.
        KoreaMarketSession.Phase phase2 = KoreaMarketSession.current();
        if (phase2 == KoreaMarketSession.Phase.NXT_PRE || phase2 == KoreaMarketSession.Phase.NXT_AFTER_RECEPTION || phase2 == KoreaMarketSession.Phase.NXT_AFTER) {
            trId = "H0NXCNT0";
            exchange = "NXT";
        } else if (phase2 == KoreaMarketSession.Phase.SOR_MAIN || phase2 == KoreaMarketSession.Phase.BOTH_AFTER) {
            trId = "H0UNCNT0";
            exchange = "통합";
        }
        Object object = this.lock;
        synchronized (object) {
            this.stockSubscriptions.clear();
            this.stockSubscriptions.addAll(selectedCodes);
            this.quoteListener = listener;
            // With no codes the TR id and exchange are cleared, so syncSubscriptions builds no
            // stock keys.
            this.stockTrId = selectedCodes.isEmpty() ? "" : trId;
            this.stockExchange = selectedCodes.isEmpty() ? "" : exchange;
            // The socket stays up for the futures stream while nightTrId is set. If the socket is
            // open, ensureConnected then drops removed stock codes through syncSubscriptions.
            if (selectedCodes.isEmpty() && this.nightTrId.isEmpty()) {
                this.resetConnection("중지");
            } else {
                this.ensureConnected(account);
            }
        }
    }

    /**
     * Fetches the latest KOSPI200 futures quote from chart data. It walks back from today to the
     * nearest potential trading day and uses a ten-day chart window ending there. It tries the two
     * session variants in turn, then one more source, and collects each failure's message so the
     * final exception says why every source failed.
     */
    @Override
    public final NightMarketSnapshot.Quote fetchNightIndexQuote(AccountConfig account) throws Exception {
        KisBroker.requireAccount(account);
        LocalDate currentDate = LocalDate.now(ZoneId.of("Asia/Seoul"));
        LocalDate endTradingDate = currentDate;
        LocalDate chartEnd = currentDate;
        for (int day = 0; day <= 10; day++) {
            // A non-trading day moves the window end back one day at a time, and at most eleven
            // days are examined.
            if (!KoreaTradingCalendar.isPotentialTradingDay(chartEnd)) {
                chartEnd = chartEnd.minusDays(1);
                continue;
            }

            LocalDate chartStart = chartEnd.minusDays(10);
            String chartFrom = chartStart.format(DateTimeFormatter.BASIC_ISO_DATE);
            String chartTo = chartEnd.format(DateTimeFormatter.BASIC_ISO_DATE);
            StringBuilder errors = new StringBuilder();

            boolean[] sessions = new boolean[]{true, false};
            for (boolean dayTime : sessions) {
                try {
                    // Each attempt passes the opposite flag to frontMonthCode: the first attempt,
                    // with true, uses the code cached under false, and the second uses the code
                    // cached under true.
                    String frontCode = frontMonthCode(!dayTime);
                    return (NightMarketSnapshot.Quote)KrxSupport.fetchKospi200Contract(frontCode, new FuturesChartQuery(this, account, dayTime, chartFrom, chartTo), new NightFuturesParser(dayTime, endTradingDate));
                } catch (Exception sessionError) {
                    // Messages are joined with " · " and labelled by attempt; a blank message is
                    // replaced by the exception's class name.
                    if (errors.length() > 0) errors.append(" · ");
                    String message = sessionError.getMessage();
                    errors.append(dayTime ? "야간" : "주간").append(": ")
                            .append(message == null || message.trim().isEmpty() ? sessionError.getClass().getSimpleName() : message);
                }
            }

            try {
                return (NightMarketSnapshot.Quote)KrxSupport.fetchKospi200Contract(frontMonthCode(true), new CheckBoxClickListener(13, this, account, chartTo), new NightDataTask(6, endTradingDate));
            } catch (Exception indexError) {
                String message = indexError.getMessage();
                errors.append(" · 분봉: ").append(message == null || message.trim().isEmpty() ? indexError.getClass().getSimpleName() : message);
                // Reached only after all three sources failed on the first potential trading day,
                // so a failure never moves the search to an earlier day.
                throw new Exception("코스피200 선물 최근 시세 조회 실패 · " + errors);
            }
        }
        cs.throwIllegalState("최근 선물 거래일을 확인하지 못했습니다.");
        return null;
    }

    /**
     * Wraps this broker, the account and the request in a trade action and passes it with them to
     * OrderSupport.placeOrderSerialized.
     */
    @Override
    public final JSONObject placeOrder(AccountConfig accountConfig, OrderRequest orderRequest) throws IOException, InterruptedException, NoSuchAlgorithmException, BrokerErrorException, TradingException, MarketDataException, JSONException {
        CheckBoxClickListener tradeAction = new CheckBoxClickListener(12, this, accountConfig, orderRequest);
        return OrderSupport.placeOrderSerialized(this, accountConfig, orderRequest, tradeAction);
    }

    /**
     * Fetches KOSPI (index 0001) and KOSDAQ (index 1001) index quotes, both of which must succeed,
     * and optionally each market's investor flows, which report errors in their result rather than
     * throwing.
     */
    @Override
    public final MarketSnapshot fetchSnapshot(AccountConfig account, boolean includeFlows) {
        KisBroker.requireAccount(account);
        LinkedHashMap kospiParams = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", "U", "FID_INPUT_ISCD", "0001");
        JSONObject kospiBody = (JSONObject)KisBroker.this.getWithRetry(account, account.baseUrl(), "/uapi/domestic-stock/v1/quotations/inquire-index-price", "FHPUP02100000", "", kospiParams, true).data;
        KisBroker.requireSuccess(kospiBody);
        LinkedHashMap kosdaqParams = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", "U", "FID_INPUT_ISCD", "1001");
        JSONObject kosdaqBody = (JSONObject)KisBroker.this.getWithRetry(account, account.baseUrl(), "/uapi/domestic-stock/v1/quotations/inquire-index-price", "FHPUP02100000", "", kosdaqParams, true).data;
        KisBroker.requireSuccess(kosdaqBody);
        JSONObject kospi = kospiBody.optJSONObject("output");
        JSONObject kosdaq = kosdaqBody.optJSONObject("output");
        StockInfo kospiFlow = includeFlows ? this.fetchInvestorFlow(account, "0001", "KSP") : new StockInfo(0L, 0L, 0L, "", "", "", false);
        StockInfo kosdaqFlow = includeFlows ? this.fetchInvestorFlow(account, "1001", "KSQ") : new StockInfo(0L, 0L, 0L, "", "", "", false);
        long fetchedAt = System.currentTimeMillis();
        // The flow timestamp stays 0 when flows were not requested.
        long flowTimestamp = includeFlows ? fetchedAt : 0L;
        String kospiError = kospiFlow.error;
        String kosdaqError = kosdaqFlow.error;
        String trimmedKospiError = kospiError.trim();
        kosdaqError = kosdaqError.trim();
        // Combines the flow errors: a single non-empty error is used as it is, two equal errors
        // appear once, and two different ones are labelled per market. Example: "timeout" and
        // "timeout" give "timeout".
        String flowError = trimmedKospiError.isEmpty() ? kosdaqError : (kosdaqError.isEmpty() || trimmedKospiError.equals(kosdaqError) ? trimmedKospiError : "코스피 " + trimmedKospiError + " · 코스닥 " + kosdaqError);
        // Change rate and price come from the output objects, with 0.0 when an output is missing;
        // the price falls back to a second field name.
        return new MarketSnapshot(kospi == null ? 0.0 : KisBroker.firstDouble(kospi, "bstp_nmix_prdy_ctrt"), kosdaq == null ? 0.0 : KisBroker.firstDouble(kosdaq, "bstp_nmix_prdy_ctrt"), kospi == null ? 0.0 : KisBroker.firstDouble(kospi, "bstp_nmix_prpr", "bstp_nmix_prpr1"), kosdaq == null ? 0.0 : KisBroker.firstDouble(kosdaq, "bstp_nmix_prpr", "bstp_nmix_prpr1"), kospiFlow.individual, kospiFlow.foreign, kospiFlow.institution, kospiFlow.available, kospiFlow.date, kospiFlow.source, kosdaqFlow.individual, kosdaqFlow.foreign, kosdaqFlow.institution, kosdaqFlow.available, kosdaqFlow.date, kosdaqFlow.source, flowError, flowTimestamp, fetchedAt);
    }

    /**
     * Queries an index minute chart for the code passed as accountNote and returns its price field
     * as the comma-separated list built by joinPrices.
     */
    @Override
    public final String getAccountNote(AccountConfig accountConfig, String accountNote) {
        KisBroker.requireAccount(accountConfig);
        LinkedHashMap params = mapOf(
            "FID_COND_MRKT_DIV_CODE", "U",
            "FID_ETC_CLS_CODE", "0",
            "FID_INPUT_ISCD", accountNote,
            "FID_INPUT_HOUR_1", "600",
            "FID_PW_DATA_INCU_YN", "Y"
        );
        org.json.JSONObject json = (org.json.JSONObject)getWithRetry(
            accountConfig,
            accountConfig.baseUrl(),
            "/uapi/domestic-stock/v1/quotations/inquire-time-indexchartprice",
            "FHKUP03500200",
            "",
            params,
            true
        ).data;
        requireSuccess(json);
        return joinPrices(json.optJSONArray("output2"), "bstp_nmix_prpr");
    }

    /**
     * Returns the current KOSPI200 futures price and change rate, plus a night quote string cached
     * per front code. A missing or non-positive price fails the call. The night quote is optional
     * and is an empty string when its fetch fails.
     */
    @Override
    public final NightMarketSnapshot.Quote fetchIndexQuote(AccountConfig account) throws Exception {
        KisBroker.requireAccount(account);
        LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Seoul"));
        boolean dayTime = NightFuturesContract.isDaySession(now);
        String label = NightFuturesContract.sessionLabel(now);
        String frontCode = this.frontMonthCode(dayTime);
        JSONObject futuresJson = (JSONObject)KrxSupport.fetchKospi200Contract(frontCode, new TradeActionTask(9, this, account), new cs(16));
        double price = KisBroker.firstDouble(futuresJson, "futs_prpr");
        if (price <= 0.0) {
            throw new Exception("코스피200 선물 현재가 없음");
        }
        long now2 = System.currentTimeMillis();
        String nightQuote;
        // A cached night quote is reused for 2 minutes while it belongs to the same front code.
        if (frontCode.equals(this.cachedNightCode) && now2 < this.nightQuoteExpiresAtMillis) {
            nightQuote = this.cachedNightQuote;
        } else {
            nightQuote = "";
            try {
                KisBroker.requireAccount(account);
                LocalDateTime now3 = LocalDateTime.now(ZoneId.of("Asia/Seoul"));
                nightQuote = (String)KrxSupport.fetchKospi200Contract(frontCode, new CheckBoxClickListener(14, this, account, now3), new cs(17));
                this.cachedNightQuote = nightQuote;
                this.cachedNightCode = frontCode;
                this.nightQuoteExpiresAtMillis = now2 + 120000L;
            }
            catch (Exception exception) {
                // After a failure the expiry moves to 30 seconds ahead. The old quote is reused
                // during that time only if cachedNightCode still matches; otherwise the next call
                // fetches again.
                this.nightQuoteExpiresAtMillis = now2 + 30000L;
            }
        }
        return new NightMarketSnapshot.Quote("kospi200", label, price, KisBroker.firstDouble(futuresJson, "futs_prdy_ctrt"), System.currentTimeMillis(), "", nightQuote);
    }

    /**
     * Reports the socket connection state text.
     */
    @Override
    public final String getSupportMessage() {
        return this.connectionState;
    }

    /**
     * Reports the last socket error text.
     */
    @Override
    public final String getNotice() {
        return this.connectionError;
    }

    /**
     * Paper accounts use the built-in KRX calendar, because the holiday TR is not offered on the
     * paper server. Real accounts ask the broker about the date and take the row whose date, with
     * dashes removed, matches it.
     */
    @Override
    public final TradingDayStatus getTradingDayStatus(AccountConfig account, LocalDate day) {
        KisBroker.requireAccount(account);
        if (!account.isReal()) {
            boolean open = KoreaTradingCalendar.localStatus(day).open;
            String description = open ? "모의투자 휴장일 TR 미지원 · 내장 KRX 거래일 달력 확인" : "내장 KRX 거래일 달력 · 주말·공휴일·거래소 휴장일";
            return new TradingDayStatus(day, open, true, "KIS_PAPER_LOCAL_KRX_CALENDAR", description);
        }
        LinkedHashMap params = new LinkedHashMap();
        params.put("BASS_DT", day.format(DateTimeFormatter.BASIC_ISO_DATE));
        params.put("CTX_AREA_NK", "");
        params.put("CTX_AREA_FK", "");
        org.json.JSONObject body = (org.json.JSONObject)this.getWithRetry(account, account.baseUrl(), "/uapi/domestic-stock/v1/quotations/chk-holiday", "CTCA0903R", "", params, true).data;
        KisBroker.requireSuccess(body);
        JSONArray rows = body.optJSONArray("output");
        // The row list may sit under output or output1.
        if (rows == null) {
            rows = body.optJSONArray("output1");
        }
        String target = day.format(DateTimeFormatter.BASIC_ISO_DATE);
        int index = 0;
        while (rows != null && index < rows.length()) {
            org.json.JSONObject row = rows.optJSONObject(index);
            if (row != null && target.equals(KisBroker.firstString(row, "bass_dt", "BASS_DT").replace("-", ""))) {
                // The day is open when the first present flag among the three field names is Y;
                // any other value, or no flag at all, means closed.
                boolean open = "Y".equalsIgnoreCase(KisBroker.firstString(row, "opnd_yn", "tr_day_yn", "bzdy_yn"));
                String description = open ? "한국투자증권 거래일 확인" : "한국투자증권 휴장일 확인";
                return new TradingDayStatus(day, open, true, "KIS_CTCA0903R", description);
            }
            ++index;
        }
        cs.x("한국투자증권 거래일 응답에 기준일이 없습니다.");
        return null;
    }

    /**
     * True only for a valid KIS account.
     */
    @Override
    public final boolean supportsAutoConfirm(AccountConfig accountConfig) {
        return accountConfig.broker == AccountConfig.Broker.KIS && accountConfig.isValid();
    }

    /**
     * True only for a KIS account that is not virtual.
     */
    @Override
    public final boolean supportsCancel(AccountConfig accountConfig) {
        return !accountConfig.isVirtual() && accountConfig.broker == AccountConfig.Broker.KIS;
    }

    /**
     * Cancels the whole remaining quantity of an order through the revise/cancel TR. It needs the
     * broker order number, a positive remaining quantity on an order not already cancelled, and
     * the original order branch; when any of these is missing the call ends without sending
     * anything. Success needs rt_cd "0" and an order number in the output.
     */
    @Override
    public final JSONObject cancelOrder(AccountConfig account, BrokerOrderRecord record) throws IOException, InterruptedException,
            NoSuchAlgorithmException, MarketDataException, KisRateLimitException, JSONException {
        KisBroker.requireAccount(account);
        if (!this.supportsCancel(account)) {
            throw new UnsupportedOperationException("한국투자증권 연결에서만 자동 취소를 지원합니다.");
        }
        BrokerExecution execution = record.execution;
        if (execution != null && !execution.brokerOrderNumber.trim().isEmpty()) {
            long remaining = Math.max(0L, record.execution.remainingQuantity);
            if (remaining > 0L && !record.cancelled) {
                if (!record.orderBranch.trim().isEmpty()) {
                    String exchange = record.exchange;
                    String normalizedExchange = exchange == null ? "" : exchange.trim().toUpperCase(Locale.ROOT);
                    // Exchanges other than KRX, NXT and SOR, blank included, are routed to KRX.
                    // Example: " nxt" becomes NXT, and "" becomes KRX.
                    String routedExchange = !"KRX".equals(normalizedExchange) && !"NXT".equals(normalizedExchange) && !"SOR".equals(normalizedExchange) ? "KRX" : normalizedExchange;
                    JSONObject request = new JSONObject();
                    request.put("CANO", account.accountNumber);
                    request.put("ACNT_PRDT_CD", account.productCode);
                    request.put("KRX_FWDG_ORD_ORGNO", record.orderBranch);
                    request.put("ORGN_ODNO", record.execution.brokerOrderNumber);
                    // A blank original order division falls back to "00".
                    request.put("ORD_DVSN", record.orderDivision.isEmpty() ? "00" : record.orderDivision);
                    request.put("RVSE_CNCL_DVSN_CD", "02");
                    // The quantity sent is the record's remaining quantity, with the all-quantity
                    // flag set to Y and price 0.
                    request.put("ORD_QTY", String.valueOf(remaining));
                    request.put("ORD_UNPR", "0");
                    request.put("QTY_ALL_ORD_YN", "Y");
                    request.put("EXCG_ID_DVSN_CD", routedExchange);
                    request.put("CNDT_PRIC", "");
                    JSONObject body = (JSONObject)this.postJson(account, "/uapi/domestic-stock/v1/trading/order-rvsecncl",
                            account.isReal() ? "TTTC0013U" : "VTTC0013U", request).data;
                    KisBroker.requireSuccess(body);
                    JSONObject output = body.optJSONObject("output");
                    // The output's order number is read as ODNO, falling back to odno.
                    if (output != null && !output.optString("ODNO", output.optString("odno", "")).trim().isEmpty()) {
                        return body;
                    }
                    cs.x("취소 접수번호가 없는 응답 · 증권사 주문 확인 필요");
                } else {
                    cs.throwIllegalState("원주문 지점번호가 없어 안전하게 취소할 수 없습니다.");
                }
            } else {
                cs.v("취소할 미체결 수량이 없습니다.");
            }
        } else {
            cs.v("취소할 원주문 번호가 없습니다.");
        }
        return null;
    }

    /**
     * Pages through the balance inquiry, at most 10 pages. It collects holdings with a positive
     * quantity and keeps the summary row from the last page that had one. Unlike fetchOrders,
     * reaching the page limit ends quietly with what was read.
     */
    @Override
    public final AccountSnapshot fetchAccountSnapshot(AccountConfig account) throws JSONException {
        KisBroker.requireAccount(account);
        ArrayList<Position> positions = new ArrayList<>();
        JSONObject summary = null;
        String forwardKey = "";
        String nextKey = "";
        String trCont = "";
        int page = 0;
        while (page < 10) {
            LinkedHashMap params = new LinkedHashMap();
            params.put("CANO", account.accountNumber);
            params.put("ACNT_PRDT_CD", account.productCode);
            params.put("AFHR_FLPR_YN", "N");
            params.put("OFL_YN", "");
            params.put("INQR_DVSN", "02");
            params.put("UNPR_DVSN", "01");
            params.put("FUND_STTL_ICLD_YN", "N");
            params.put("FNCG_AMT_AUTO_RDPT_YN", "N");
            params.put("PRCS_DVSN", "00");
            params.put("CTX_AREA_FK100", forwardKey);
            params.put("CTX_AREA_NK100", nextKey);
            String trId = account.isReal() ? "TTTC8434R" : "VTTC8434R";
            SecureStore response = this.getWithRetry(account, KisBroker.baseUrl(account), "/uapi/domestic-stock/v1/trading/inquire-balance", trId, trCont, params, true);
            JSONObject body = (JSONObject)response.data;
            KisBroker.requireSuccess(body);
            JSONArray rows = body.optJSONArray("output1");
            if (rows != null) {
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject row = rows.getJSONObject(index);
                    long quantity = Math.max(0L, KisBroker.firstLong(row, "hldg_qty", "hold_qty"));
                    if (quantity > 0L) {
                        // Values come from the first present of alternative field names, and the
                        // average price is rounded to a whole number.
                        positions.add(new Position(KisBroker.firstString(row, "pdno", "mksc_shrn_iscd"),
                                KisBroker.firstString(row, "prdt_name", "hts_kor_isnm"), quantity,
                                Math.max(0L, KisBroker.firstLong(row, "prpr", "stck_prpr")),
                                Math.max(0L, KisBroker.firstLong(row, "evlu_amt")), KisBroker.firstLong(row, "evlu_pfls_amt"),
                                KisBroker.firstDouble(row, "evlu_pfls_rt"),
                                Math.round(KisBroker.firstDouble(row, "pchs_avg_pric", "pchs_avg_prc")),
                                Math.max(0L, KisBroker.firstLong(row, "pchs_amt"))));
                    }
                }
            }
            JSONArray totals = body.optJSONArray("output2");
            if (totals != null && totals.length() > 0) {
                summary = totals.getJSONObject(0);
            }
            forwardKey = body.optString("ctx_area_fk100", "");
            nextKey = body.optString("ctx_area_nk100", "");
            String nextState = (String)((LinkedHashMap)response.entries).getOrDefault("tr_cont", "");
            // Paging goes on only while tr_cont is M or F and a next key is present.
            if (!"M".equalsIgnoreCase(nextState) && !"F".equalsIgnoreCase(nextState) || nextKey.isEmpty()) {
                break;
            }
            page++;
            trCont = "N";
        }
        // Without any summary row, every total reads as 0.
        if (summary == null) {
            summary = new JSONObject();
        }
        return new AccountSnapshot(Math.max(0L, KisBroker.firstLong(summary, "dnca_tot_amt", "prvs_rcdl_excc_amt")),
                Math.max(0L, KisBroker.firstLong(summary, "tot_evlu_amt")), Math.max(0L, KisBroker.firstLong(summary, "pchs_amt_smtl_amt")),
                Math.max(0L, KisBroker.firstLong(summary, "evlu_amt_smtl_amt")), KisBroker.firstLong(summary, "evlu_pfls_smtl_amt"),
                KisBroker.firstDouble(summary, "asst_icdc_erng_rt", "evlu_pfls_rt"), System.currentTimeMillis(), positions);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original exception propagates as it
        // is. The RuntimeException return type lets callers write throw sneakyThrow(...) and
        // satisfy the compiler's flow analysis.
        throw (T) thrown;
    }

}
