/*
 * Implements BrokerGateway against a broker's REST API, with every call funnelled through
 * sendJson. sendJson spaces requests at least 250 ms apart, then reuses or renews a
 * client-credentials access token cached in SecureStore. The token is tied to a fingerprint of the
 * app key and account number. exchange turns non-2xx replies into exceptions, and each public
 * method unwraps the "result" payload and maps its fields onto the app's models. Paged endpoints
 * follow nextCursor for at most 50 pages. Checked exceptions are rethrown unwrapped through
 * sneakyThrow.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PriceCandle;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.SecureStore;

import app.dispatch.CheckBoxClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Toss Securities Open API gateway; keeps its session token in the shared store under toss_*. */
public final class SessionStore implements BrokerGateway {
    public final SecureStore store;
    /**
     * Time of the last request start; read and written only inside synchronized (this), so
     * requests from all threads share one pacing clock.
     */
    public long lastRequestMillis;

    public SessionStore(SecureStore store) {
        this.store = store;
    }

    public static void requireSessionAccount(AccountConfig config) {
        // Fails for a missing config, a config for another broker, or one that isValid rejects; in
        // those cases the message goes to cs.v.
        if (config == null || config.broker != AccountConfig.Broker.TOSS || !config.isValid()) {
            cs.v("토스증권 계좌 설정을 먼저 완료하세요.");
        }
    }

    /** First non-blank string among the keys, or "" (also for a null object). */
    public static String firstNonEmpty(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            // Values are trimmed, so a whitespace-only value counts as missing; for keys a, b and
            // {"a":"  ","b":"x"} the result is "x".
            String value = object.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /** Replies carry their payload under "result"; a reply without it is its own payload. */
    public static JSONObject extractOrderResult(JSONObject response) {
        JSONObject result = response.optJSONObject("result");
        return result == null ? response : result;
    }

    public static long number(JSONObject object, String key) {
        try {
            // Commas are stripped and the value rounded, so "1,234.6" gives 1235; a missing key or
            // unparseable text gives 0.
            return Math.round(Double.parseDouble(object.optString(key, "").replace(",", "").trim()));
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Sends one request; query is appended after "?", and withAccount adds the accountSeq header. */
    public JSONObject sendJson(AccountConfig config, String path, String method, String query,
                               JSONObject body, boolean withAccount)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        try {
            requireSessionAccount(config);
            String token;
            synchronized (this) {
                // Example: the last request at 1000 ms and now 1100 ms gives a 150 ms sleep. The
                // sleep holds the lock, so concurrent callers queue up behind it.
                long wait = lastRequestMillis + 250L - System.currentTimeMillis();
                if (wait > 0L) Thread.sleep(wait);
                lastRequestMillis = System.currentTimeMillis();
                token = store.get("toss_access_token");
                long expiresAt = 0L;
                try {
                    // A missing or unparseable expiry leaves 0, which forces a token renewal
                    // below.
                    expiresAt = Long.parseLong(store.get("toss_token_expires_at"));
                } catch (Exception ignored) {
                }
                String fingerprint = fingerprint(config);
                // The token is renewed when it is empty, expires within the next 60 s, or was
                // issued for a different app key or account.
                if (token.isEmpty() || expiresAt <= System.currentTimeMillis() + 60000L
                        || !fingerprint.equals(store.get("toss_token_fingerprint"))) {
                    HttpURLConnection tokenConnection = open(config.baseUrl() + "/oauth2/token", "POST");
                    JSONObject tokenResponse = exchange(tokenConnection, new JSONObject()
                            .put("grant_type", "client_credentials").put("client_id", config.appKey)
                            .put("client_secret", config.appSecret));
                    token = tokenResponse.optString("access_token", "");
                    if (token.isEmpty()) {
                        throw new Exception("토스증권 토큰 발급 실패 · App Key와 Secret을 확인하세요.");
                    }
                    // A missing expires_in counts as one day, and anything shorter is raised to
                    // 300 s; for example, expires_in 120 is stored as 300.
                    long seconds = Math.max(300L, tokenResponse.optLong("expires_in", 86400L));
                    store.put("toss_access_token", token);
                    // Stored as an absolute epoch-millisecond deadline, as the expiry check above
                    // expects.
                    store.put("toss_token_expires_at", String.valueOf(System.currentTimeMillis() + seconds * 1000L));
                    store.put("toss_token_fingerprint", fingerprint);
                }
            }
            // The actual request runs outside the lock, so only pacing and token handling are
            // serialised.
            HttpURLConnection connection = open(config.baseUrl() + path
                    + (query.isEmpty() ? "" : "?" + query), method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (withAccount) connection.setRequestProperty("accountSeq", config.accountNumber);
            return exchange(connection, body);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, which lets the checked exceptions of
            // exchange pass through the narrower throws clause.
            throw sneakyThrow(thrown);
        }
    }

    static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /** Writes the body (if any) and reads the reply; errors come as {"error":{"code","message"}}. */
    static JSONObject exchange(HttpURLConnection connection, JSONObject body) throws Exception {
        // A null body sends nothing and sets no content type, as the GET calls here require.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Non-2xx replies are read from the error stream, which may be null; the text then stays
        // empty.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder text = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
            }
        }
        connection.disconnect();
        // An empty reply parses as {}, so a successful empty body yields an empty object; non-JSON
        // text throws JSONException.
        JSONObject response = text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
        if (code >= 200 && code < 300) return response;
        JSONObject error = response.optJSONObject("error");
        // The message uses the error object's code and message when present, and otherwise the
        // HTTP status with a generic failure text.
        throw new Exception("토스증권 " + (error == null ? "HTTP " + code : firstNonEmpty(error, "code"))
                + " · " + (error == null ? "요청 실패" : firstNonEmpty(error, "message")));
    }

    static String fingerprint(AccountConfig config) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((config.appKey + "|" + config.accountNumber).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Locale.ROOT keeps the lowercase hex digits independent of the device locale.
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value));
        return hex.toString();
    }

    static String encode(String value) throws IOException {
        // Form encoding turns a space into '+' and escapes reserved characters, for both path
        // segments and query values.
        return URLEncoder.encode(value, "UTF-8");
    }

    @Override
    public JSONObject fetchQuoteJson(AccountConfig config, String ticker) {
        try {
            JSONObject quote = extractOrderResult(sendJson(config, "/api/v1/quotes/" + encode(ticker), "GET", "", null, false));
            // Mapped onto the KIS field names that the order checks read.
            return new JSONObject().put("stck_prpr", number(quote, "price"))
                    .put("stck_mxpr", number(quote, "upperLimitPrice"))
                    .put("prdy_ctrt", quote.optDouble("changeRate", 0.0))
                    .put("stck_hgpr", number(quote, "highPrice")).put("stck_lwpr", number(quote, "lowPrice"))
                    .put("acml_vol", number(quote, "volume"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public MarketSnapshot fetchMarketSnapshot(AccountConfig config) throws Exception {
        // getJSONArray throws if "indices" is missing, so such a reply fails instead of giving
        // zeros.
        JSONArray indices = extractOrderResult(sendJson(config, "/api/v1/market/indices", "GET", "", null, false))
                .getJSONArray("indices");
        double[] values = new double[4];
        for (int i = 0; i < indices.length(); i++) {
            JSONObject index = indices.getJSONObject(i);
            // The first index code fills slots 0 (change rate) and 2 (price), and the second fills
            // 1 and 3; other codes are skipped, and an absent index stays 0.0.
            int slot = "KOSPI".equals(index.optString("code")) ? 0 : "KOSDAQ".equals(index.optString("code")) ? 1 : -1;
            if (slot < 0) continue;
            values[slot] = index.optDouble("changeRate", 0.0);
            values[slot + 2] = index.optDouble("price", 0.0);
        }
        // Only the four index values come from the reply; the other snapshot fields are fixed
        // zeros, false or empty text, stamped with the current time.
        return new MarketSnapshot(values[0], values[1], values[2], values[3], 0L, 0L, 0L, false, "", 0L, 0L, 0L, false, "", System.currentTimeMillis());
    }

    @Override
    public AccountSnapshot fetchAccountSnapshot(AccountConfig config)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        JSONObject balance = extractOrderResult(sendJson(config, "/api/v1/account/balance", "GET", "", null, true));
        // Both totals are required; otherwise the message goes to cs.x and null is returned.
        if (!balance.has("cash") || !balance.has("evaluationAmount")) {
            cs.x("토스증권 잔고 응답의 현금·평가금액 필드가 없습니다.");
            return null;
        }
        List<Position> positions = new ArrayList<>();
        JSONArray rows = balance.optJSONArray("positions");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            long quantity = number(row, "quantity");
            // Rows with a zero or unparseable quantity are left out of the positions.
            if (quantity <= 0L) continue;
            positions.add(new Position(firstNonEmpty(row, "symbol"), firstNonEmpty(row, "name"), quantity,
                    number(row, "currentPrice"), number(row, "evaluationAmount"), number(row, "profitLoss"),
                    row.optDouble("profitRate", 0.0), number(row, "averagePrice"), number(row, "purchaseAmount")));
        }
        long cash = number(balance, "cash");
        long evaluation = number(balance, "evaluationAmount");
        // The second argument is cash plus evaluation; for example, 1,000,000 cash and 4,000,000
        // evaluation give 5,000,000.
        return new AccountSnapshot(cash, cash + evaluation, number(balance, "purchaseAmount"), evaluation,
                number(balance, "profitLoss"), balance.optDouble("profitRate", 0.0), System.currentTimeMillis(), positions);
    }

    @Override
    public CashBuyingPower fetchBuyingPower(AccountConfig config, String ticker, long price) throws Exception {
        // A non-positive price is rejected before any request is made.
        if (price <= 0L) throw new TradingException("매수 기준가격 미확인");
        JSONObject power = extractOrderResult(sendJson(config, "/api/v1/account/buying-power", "GET",
                "symbol=" + encode(ticker) + "&price=" + price, null, true));
        return new CashBuyingPower(OrderSupport.parseRequiredLong("orderableAmount", power),
                OrderSupport.parseRequiredLong("orderableQuantity", power), price, true);
    }

    @Override
    public List<PriceCandle> fetchChart(AccountConfig config, String ticker, int days)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        return fetchCandles(config, ticker, days, ChartInterval.DAY);
    }

    @Override
    public List<PriceCandle> fetchCandles(AccountConfig config, String ticker, int count, ChartInterval interval)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        // A null interval means daily candles; count is clamped to 1..500, so 0 asks for 1 and 800
        // for 500.
        ChartInterval selected = interval == null ? ChartInterval.DAY : interval;
        int limit = Math.max(1, Math.min(500, count));
        JSONArray rows = extractOrderResult(sendJson(config, "/api/v1/candles/" + encode(ticker), "GET",
                "timeframe=" + selected.tossTimeframe + "&count=" + limit, null, false)).getJSONArray("candles");
        // Rows come oldest first; only the newest count are kept.
        List<PriceCandle> candles = new ArrayList<>();
        // If the server returns more rows than limit, only the last limit rows are kept; for
        // example, 520 rows with limit 500 start at index 20.
        for (int i = Math.max(0, rows.length() - limit); i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Only the digits of the time text are kept, so separators are dropped from the stored
            // time string.
            candles.add(new PriceCandle(row.optString("time", "").replaceAll("[^0-9]", ""), number(row, "open"),
                    number(row, "high"), number(row, "low"), number(row, "close"), number(row, "volume")));
        }
        return candles;
    }

    /** Executions between two yyyyMMdd dates, followed page by page through nextCursor. */
    @Override
    public List<BrokerExecution> fetchPositions(AccountConfig config, String from, String to, boolean failurePolicy) {
        try {
            List<BrokerExecution> executions = new ArrayList<>();
            // Remembers every cursor seen, so a server that repeats a cursor cannot loop forever.
            HashSet<String> cursors = new HashSet<>();
            String cursor = "";
            for (int page = 0; page < 50; page++) {
                JSONObject result = extractOrderResult(sendJson(config, "/api/v1/executions", "GET",
                        "from=" + from.replaceAll("[^0-9]", "") + "&to=" + to.replaceAll("[^0-9]", "") + (cursor.isEmpty() ? "" : "&cursor=" + encode(cursor)), null, true));
                JSONArray rows = result.getJSONArray("executions");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    long quantity = number(row, "quantity");
                    String time = row.optString("executedAt", "").replaceAll("[^0-9]", "");
                    // Rows with a non-positive quantity or fewer than 14 time digits are skipped,
                    // because the date and time are cut from the first 8 and next 6 digits.
                    if (quantity <= 0L || time.length() < 14) continue;
                    // Ids get a broker prefix; a side of "SELL" maps to the sell label, and any
                    // other value to the buy label.
                    executions.add(new BrokerExecution("TOSS-" + firstNonEmpty(row, "executionId"), firstNonEmpty(row, "orderId"),
                            time.substring(0, 8), time.substring(8, 14), firstNonEmpty(row, "symbol"), firstNonEmpty(row, "name"), "",
                            "SELL".equals(row.optString("side")) ? "매도" : "매수", quantity, number(row, "price"),
                            number(row, "amount"), 0L, "토스증권"));
                }
                cursor = firstNonEmpty(result, "nextCursor");
                // An empty nextCursor marks the last page and returns the collected list.
                if (cursor.isEmpty()) return executions;
                // A repeated cursor leaves the loop, as does reaching 50 pages, and both end in
                // the cs.x call and a null result.
                if (!cursors.add(cursor)) break;
            }
            cs.x("토스증권 체결내역 페이지 불완전");
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public JSONObject placeOrder(AccountConfig config, OrderRequest order)
            throws IOException, InterruptedException, NoSuchAlgorithmException, BrokerErrorException,
            TradingException, MarketDataException, JSONException {
        return OrderSupport.placeOrderSerialized(this, config, order, new CheckBoxClickListener(17, this, config, order));
    }

    @Override
    public boolean supportsCancel(AccountConfig config) {
        // Order cancelling applies only to a valid real account of this broker.
        return config.broker == AccountConfig.Broker.TOSS && config.isReal() && config.isValid();
    }

    /** Today's open orders; another date gives an empty list, null never (errors throw). */
    @Override
    public List<BrokerOrderRecord> fetchUnexecutedOrders(AccountConfig config, String tradeDate)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (!supportsCancel(config)) {
            cs.v("토스증권 계좌 확인 필요");
            return null;
        }
        List<BrokerOrderRecord> orders = new ArrayList<>();
        // tradeDate is compared in yyyyMMdd form with today's date in Seoul; any other date
        // returns the empty list without a request.
        if (!LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE).equals(tradeDate)) {
            return orders;
        }
        HashSet<String> cursors = new HashSet<>();
        String cursor = "";
        for (int page = 0; page < 50; page++) {
            JSONObject result = extractOrderResult(sendJson(config, "/api/v1/orders", "GET",
                    "status=OPEN" + (cursor.isEmpty() ? "" : "&cursor=" + encode(cursor)), null, true));
            JSONArray rows = result.getJSONArray("orders");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                BrokerOrderRecord record = KrxSupport.parseOrder(firstNonEmpty(row, "orderId"), firstNonEmpty(row, "symbol"),
                        "SELL".equals(row.optString("side")) ? "매도" : "매수", tradeDate,
                        number(row, "quantity"), number(row, "remainingQuantity"));
                orders.add(record);
            }
            cursor = firstNonEmpty(result, "nextCursor");
            if (cursor.isEmpty()) return orders;
            if (!cursors.add(cursor)) break;
        }
        cs.x("토스증권 미체결 페이지 불완전");
        return null;
    }

    @Override
    public JSONObject cancelOrder(AccountConfig config, BrokerOrderRecord record)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        BrokerExecution execution = record.execution;
        // A record without its execution, or one already cancelled, goes to cs.v and returns null
        // before any request.
        if (execution == null || record.cancelled) {
            cs.v("토스증권 원주문 확인 필요");
            return null;
        }
        JSONObject result = extractOrderResult(sendJson(config, "/api/v1/orders/" + encode(execution.brokerOrderNumber) + "/cancel",
                "POST", "", new JSONObject().put("quantity", String.valueOf(execution.remainingQuantity)), true));
        // The reply must echo the original order id and carry a new order id; otherwise the
        // mismatch goes to cs.x and null is returned.
        if (!execution.brokerOrderNumber.equals(firstNonEmpty(result, "originalOrderId"))
                || firstNonEmpty(result, "orderId").isEmpty()) {
            cs.x("토스증권 취소 접수 불일치");
            return null;
        }
        // Reports that the cancel was accepted, not that it took effect, so callers still see
        // cancellationConfirmed false.
        return new JSONObject().put("cancellationConfirmed", false);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // method never returns, and the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
