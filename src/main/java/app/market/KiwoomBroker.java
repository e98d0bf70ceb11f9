/*
 * Talks to the Kiwoom REST API and turns its JSON into the app's quote, candle, account, execution
 * and order models. Every network call goes through execute, which checks the account, spaces
 * requests at least 250 ms apart under lock, and reuses or renews a bearer token kept in
 * tokenStore. Then it posts the JSON body and hands the reply to readResponse, which parses the
 * body and the cont-yn/next-key paging headers. The fetch methods build api-id-specific bodies,
 * read rows with the lenient firstLong/firstDouble/firstString helpers and strip price signs with
 * Math.abs. Paged queries loop on the continuation headers. Checked exceptions leave through
 * sneakyThrow without being wrapped.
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
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PriceCandle;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.SecureStore;

import app.dispatch.CheckBoxClickListener;
import app.scoring.StockRecord;
import d6.NotFoundSupplier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** 키움 REST API로 시세·차트·계좌·주문을 처리한다. */
public final class KiwoomBroker implements BrokerGateway {

    /**
     * Holds the access token, its expiry in epoch milliseconds and the fingerprint it was issued
     * for, under three keys. execute reads and writes them only inside synchronized (this).
     */
    public final SecureStore tokenStore;
    /**
     * Monitor that guards lastRequestAt only. The token refresh uses the object's own monitor, and
     * the two blocks are taken one after the other, never nested.
     */
    public final Object lock = new Object();
    /**
     * Epoch milliseconds of the last send slot handed out. Each caller's slot starts at least 250
     * ms after the one before.
     */
    public long lastRequestAt;
    /**
     * Last ranking list built from ka10030. It is replaced as a whole and never changed in place,
     * and volatile lets other threads see the new list.
     */
    public volatile List<StockRecord> rankingCache = Collections.emptyList();
    /**
     * Epoch milliseconds when rankingCache was last filled. fetchMarketSnapshot reuses the list
     * while it is less than 60,000 ms old.
     */
    public volatile long cacheTime;

    public KiwoomBroker(SecureStore tokenStore) { this.tokenStore = tokenStore; }

    /**
     * Shortcut for callers that need only the parsed body. Empty contYn and nextKey mean no
     * continuation headers are sent.
     */
    public final org.json.JSONObject request(AccountConfig account, String endpoint, String apiId,
                                             org.json.JSONObject body) throws java.io.IOException,
            InterruptedException, java.security.NoSuchAlgorithmException, org.json.JSONException {
        return (org.json.JSONObject) execute(account, endpoint, apiId, body, "", "").first;
    }

    /**
     * Runs one POST call: throttle, token check, headers, body, then readResponse. The result's
     * first slot is the JSON body, and the second and third slots are the cont-yn and next-key
     * headers that paging loops read back.
     */
    public final v3.ApiResponse execute(AccountConfig account, String endpoint, String apiId,
                                        org.json.JSONObject body, String contYn, String nextKey)
            throws java.io.IOException, InterruptedException,
            java.security.NoSuchAlgorithmException, org.json.JSONException {
        try {
            // Only a valid Kiwoom account may call. For any other account cs.v is called with the
            // setup message and null is returned, so no request is made.
            if (account == null || account.broker != AccountConfig.Broker.KIWOOM || !account.isValid()) {
                cs.v("키움 계좌 설정을 먼저 완료하세요.");
                return null;
            }
            // The sleep happens while lock is held, so concurrent callers queue up. Example: last
            // slot at t=1000, now t=1100, so the thread waits 150 ms and takes the slot at about
            // t=1250.
            synchronized (lock) {
                // 요청 사이에 최소 250ms 간격을 둔다.
                long wait = lastRequestAt + 250L - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                // Taken after the sleep, so the next caller measures its 250 ms from when this
                // request actually goes out.
                lastRequestAt = System.currentTimeMillis();
            }
            // openConnection does not connect yet. The properties set here and the headers added
            // after the token step all apply when the body is written below.
            java.net.HttpURLConnection connection =
                    (java.net.HttpURLConnection) new java.net.URL(account.baseUrl() + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            String accessToken;
            // Only one thread can check or renew the token at a time. A waiting thread then finds
            // the newly stored token and does not request another.
            synchronized (this) {
                // The stored token counts only for the same mode and appKey. Switching either one
                // makes the fingerprints differ and forces a new token.
                String fingerprint = tokenFingerprint(account);
                accessToken = tokenStore.get("kiwoom_access_token");
                // A missing or unparsable expiry stays 0. The token then looks expired and is
                // renewed.
                long expires = 0L;
                try {
                    expires = Long.parseLong(tokenStore.get("kiwoom_token_expires_at"));
                } catch (Exception ignored) { }
                // 발급 후 23시간을 토큰 수명으로 본다.
                if (accessToken.isEmpty()
                        || expires <= System.currentTimeMillis() + 60_000L
                        || !fingerprint.equals(tokenStore.get("kiwoom_token_fingerprint"))) {
                    // Token issue uses the client-credentials grant with the app key and secret,
                    // over the same base URL and timeouts as normal calls.
                    java.net.HttpURLConnection tokenConnection =
                            (java.net.HttpURLConnection) new java.net.URL(account.baseUrl() + "/oauth2/token")
                                    .openConnection();
                    tokenConnection.setRequestMethod("POST");
                    tokenConnection.setConnectTimeout(15_000);
                    tokenConnection.setReadTimeout(25_000);
                    tokenConnection.setDoOutput(true);
                    tokenConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    org.json.JSONObject tokenBody = new org.json.JSONObject()
                            .put("grant_type", "client_credentials")
                            .put("appkey", account.appKey).put("secretkey", account.appSecret);
                    try (java.io.OutputStream out = tokenConnection.getOutputStream()) {
                        out.write(tokenBody.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    v3.ApiResponse tokenResponse = readResponse(tokenConnection);
                    org.json.JSONObject tokenJson = (org.json.JSONObject) tokenResponse.first;
                    // An empty token means issue failed. The server's return_msg becomes the
                    // exception text, and the outer catch rethrows it unchanged.
                    accessToken = tokenJson.optString("token", "");
                    if (accessToken.isEmpty()) {
                        throw new Exception(tokenJson.optString("return_msg", "키움 토큰 발급에 실패했습니다."));
                    }
                    // All three keys are written together, so the next check compares the new
                    // token, its expiry and its fingerprint as one set.
                    tokenStore.put("kiwoom_access_token", accessToken);
                    // 23 × 60 × 60 × 1000 = 82,800,000 ms from now. Because of the 60,000 ms
                    // margin in the check, renewal starts about 22 h 59 m after issue.
                    tokenStore.put("kiwoom_token_expires_at",
                            String.valueOf(System.currentTimeMillis() + 23 * 60 * 60 * 1000L));
                    tokenStore.put("kiwoom_token_fingerprint", fingerprint);
                }
            }
            // Kiwoom routes each call by the api-id header, so the same endpoint path can serve
            // several api ids.
            connection.setRequestProperty("authorization", "Bearer " + accessToken);
            connection.setRequestProperty("api-id", apiId);
            // 연속조회 헤더는 값이 있을 때만 보낸다.
            if (!contYn.isEmpty()) connection.setRequestProperty("cont-yn", contYn);
            if (!nextKey.isEmpty()) connection.setRequestProperty("next-key", nextKey);
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // readResponse has already thrown for any non-2xx status, so from here on only
            // application-level errors remain.
            v3.ApiResponse apiResponse = readResponse(connection);
            org.json.JSONObject response = (org.json.JSONObject) apiResponse.first;
            // A missing return_code counts as success. Example: return_code 20 with return_msg "X"
            // becomes the message "20 · X".
            int code = response.optInt("return_code", 0);
            if (code != 0) {
                throw new Exception(code + " · " + response.optString("return_msg", "키움 요청이 거절되었습니다."));
            }
            return apiResponse;
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException pass through unwrapped, so callers can still
            // catch them by their own type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * SHA-256 of mode name, "|" and appKey, written as 64 lowercase hex characters. The secret is
     * not part of it, so changing only the secret keeps the stored token.
     */
    public static String tokenFingerprint(AccountConfig account)
            throws java.security.NoSuchAlgorithmException {
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                .digest((account.mode.name() + "|" + account.appKey)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        // %02x on a byte formats its unsigned value, so byte -1 becomes "ff" and byte 10 becomes
        // "0a", always two characters.
        for (byte b : hash) text.append(String.format(Locale.ROOT, "%02x", b));
        return text.toString();
    }

    /**
     * Reads the whole body as UTF-8 and joins the lines with no separator. The body is read before
     * the headers and before disconnect, and a non-2xx status throws only after that.
     */
    public static v3.ApiResponse readResponse(java.net.HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // getErrorStream may be null for a non-2xx reply with no body. The builder then stays
        // empty and the status code alone shapes the error.
        java.io.InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder builder = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
        }
        // 응답 헤더 이름은 소문자와 대문자 시작 두 형태를 모두 확인한다.
        String contYn = connection.getHeaderField("cont-yn");
        // If neither spelling is present the value becomes "", which the paging loops treat as no
        // continuation.
        if (contYn == null) contYn = connection.getHeaderField("Cont-Yn");
        if (contYn == null) contYn = "";
        String nextKey = connection.getHeaderField("next-key");
        if (nextKey == null) nextKey = connection.getHeaderField("Next-Key");
        if (nextKey == null) nextKey = "";
        // Headers and body have both been read by now, so closing the connection loses nothing.
        connection.disconnect();
        // An empty body becomes an empty object, so optString defaults apply. A non-JSON body
        // makes the JSONObject constructor throw.
        org.json.JSONObject body = builder.length() == 0
                ? new org.json.JSONObject() : new org.json.JSONObject(builder.toString());
        if (status < 200 || status >= 300) {
            // Error message example: a 500 reply without return_msg gives "키움 HTTP 오류 500".
            throw new Exception(body.optString("return_msg", "키움 HTTP 오류 " + status));
        }
        return new v3.ApiResponse(15, body, contYn, nextKey);
    }

    @Override
    public final JSONObject fetchQuoteJson(AccountConfig account, String ticker) {
        try {
            // 시세 시장 코드에 따라 종목코드에 시장별 접미사를 붙인다.
            String query = ticker;
            String quoteMarket = KoreaMarketSession.quotationMarketCode();
            // Example: ticker "005930" becomes "005930_NX" for market code NX and "005930_AL" for
            // UN. Any other code sends the plain ticker.
            if ("NX".equals(quoteMarket)) query = ticker + "_NX";
            else if ("UN".equals(quoteMarket)) query = ticker + "_AL";
            org.json.JSONObject quote = request(account, "/api/dostk/stkinfo", "ka10001",
                    new org.json.JSONObject().put("stk_cd", query));
            long price = firstLong(quote, "cur_prc");
            return new org.json.JSONObject()
                    .put("stck_prpr", String.valueOf(Math.abs(price)))
                    .put("stck_mxpr", quote.opt("upl_pric"))
                    .put("prdy_ctrt", String.valueOf(firstDouble(quote, "flu_rt")))
                    // 가격에 붙는 부호를 없애기 위해 절댓값을 사용한다.
                    .put("stck_hgpr", Math.abs(firstLong(quote, "high_pric", "high", "hgpr")))
                    .put("stck_lwpr", Math.abs(firstLong(quote, "low_pric", "low", "lwpr")));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final List<PriceCandle> fetchChart(AccountConfig account, String ticker, int count)
            throws java.io.IOException,
            InterruptedException,
            java.security.NoSuchAlgorithmException, org.json.JSONException { return fetchCandles(account, ticker, count, ChartInterval.DAY); }

    @Override
    public final List<PriceCandle> fetchCandles(AccountConfig account, String ticker, int count,
                                                ChartInterval interval) throws java.io.IOException,
            InterruptedException,
            java.security.NoSuchAlgorithmException, org.json.JSONException {
        // A null interval falls back to daily candles.
        ChartInterval selected = interval == null ? ChartInterval.DAY : interval;
        if (selected.isIntraday()) {
            // 분봉 API는 최대 60분 단위로 조회하고, 더 긴 간격은 조회한 분봉을 합쳐 만든다.
            int visible = Math.max(1, count);
            // Example: a 240-minute interval asks for 60-minute bars, and a 30-minute interval
            // asks for 30-minute bars directly.
            int apiMinuteScope = Math.min(selected.minuteSpan, 60);
            org.json.JSONObject body = new org.json.JSONObject()
                    .put("stk_cd", ticker)
                    .put("tic_scope", String.valueOf(apiMinuteScope))
                    .put("upd_stkpc_tp", "1");
            org.json.JSONObject response = request(account, "/api/dostk/chart", "ka10080", body);
            org.json.JSONArray rows = response.optJSONArray("stk_min_pole_chart_qry");
            List<PriceCandle> raw = new ArrayList<>();
            if (rows != null) {
                // 합치는 데 필요한 만큼의 분봉만 읽는다.
                int rawLimit = Math.min(rows.length(),
                        Math.max(1, selected.minuteSpan / apiMinuteScope) * visible);
                // rawLimit uses integer division. For 240 minutes and count 10 it is 240/60 × 10 =
                // 40 rows. For 90 minutes it is 90/60 = 1, so only 10 rows are read.
                for (int i = rawLimit - 1; i >= 0; i--) {
                    org.json.JSONObject row = rows.getJSONObject(i);
                    raw.add(new PriceCandle(firstString(row, "cntr_tm"),
                            Math.abs(firstLong(row, "open_pric")), Math.abs(firstLong(row, "high_pric")),
                            Math.abs(firstLong(row, "low_pric")), Math.abs(firstLong(row, "cur_prc")),
                            Math.abs(firstLong(row, "trde_qty"))));
                }
            }
            // The bars are merged only when the requested span is longer than what the API served,
            // that is beyond 60 minutes.
            return selected.minuteSpan == apiMinuteScope ? raw
                    : CandleSeries.aggregateByMinutes(raw, selected.minuteSpan, visible);
        }
        // 일·주·월 차트의 기준일은 한국 시간의 오늘 날짜로 보낸다.
        String baseDate = java.time.LocalDate.now(ZoneId.of("Asia/Seoul"))
                .format(DateTimeFormatter.BASIC_ISO_DATE);
        org.json.JSONObject body = new org.json.JSONObject()
                .put("stk_cd", ticker).put("base_dt", baseDate).put("upd_stkpc_tp", "1");
        // DAY maps to ka10081 and WEEK to ka10082. Any other non-intraday interval maps to ka10083
        // and reads the monthly row array.
        String networkApiId = selected == ChartInterval.DAY ? "ka10081"
                : selected == ChartInterval.WEEK ? "ka10082" : "ka10083";
        org.json.JSONObject response = request(account, "/api/dostk/chart", networkApiId, body);
        org.json.JSONArray rows = response.optJSONArray(selected == ChartInterval.DAY ? "stk_dt_pole_chart_qry"
                : selected == ChartInterval.WEEK ? "stk_stk_pole_chart_qry" : "stk_mth_pole_chart_qry");
        List<PriceCandle> candles = new ArrayList<>();
        if (rows != null) {
            // A count of 0 or less still reads one row, and a short response caps the limit at its
            // row count.
            int limit = Math.min(Math.max(1, count), rows.length());
            for (int i = limit - 1; i >= 0; i--) {
                org.json.JSONObject row = rows.getJSONObject(i);
                candles.add(new PriceCandle(firstString(row, "dt"),
                        Math.abs(firstLong(row, "open_pric")), Math.abs(firstLong(row, "high_pric")),
                        Math.abs(firstLong(row, "low_pric")), Math.abs(firstLong(row, "cur_prc")),
                        Math.abs(firstLong(row, "trde_qty"))));
            }
        }
        return candles;
    }

    @Override
    public final CashBuyingPower fetchBuyingPower(AccountConfig account, String ticker, long marketPrice)
            throws java.io.IOException, InterruptedException,
            java.security.NoSuchAlgorithmException, TradingException, org.json.JSONException {
        // A non-positive price is rejected before any request is sent.
        if (marketPrice <= 0) throw new TradingException("매수 기준가격 미확인");
        org.json.JSONObject response = request(account, "/api/dostk/acnt", "kt00011",
                new org.json.JSONObject().put("stk_cd", ticker).put("uv", String.valueOf(marketPrice)));
        // Both amounts are read through OrderSupport.parseRequiredLong, so parsing is left to that
        // helper rather than the lenient firstLong.
        long cash = OrderSupport.parseRequiredLong("min_ord_alow_amt", response);
        long quantity = OrderSupport.parseRequiredLong("min_ord_alowq", response);
        return new CashBuyingPower(cash, quantity, marketPrice, true);
    }

    /**
     * Tries each field in order, removes commas and '+', parses as a double and rounds. Example:
     * "+1,234.6" gives 1235 and "-500" gives -500. Missing or unparsable values move on to the
     * next field, and 0 comes back when none parse.
     */
    public static long firstLong(org.json.JSONObject source, String... fields) {
        for (String field : fields) {
            try {
                String raw = source.optString(field, "").replace(",", "").replace("+", "").trim();
                if (!raw.isEmpty()) return Math.round(Double.parseDouble(raw));
            } catch (Exception ignored) { }
        }
        return 0L;
    }

    /**
     * Same lookup as firstLong without rounding. Example: "-2.35" gives -2.35, and "+1.5" gives
     * 1.5.
     */
    public static double firstDouble(org.json.JSONObject source, String... fields) {
        for (String field : fields) {
            try {
                String raw = source.optString(field, "").replace(",", "").replace("+", "").trim();
                if (!raw.isEmpty()) return Double.parseDouble(raw);
            } catch (Exception ignored) { }
        }
        return 0d;
    }

    /**
     * Returns the first field whose trimmed text is not empty, or "" when every field is blank or
     * missing.
     */
    public static String firstString(org.json.JSONObject source, String... fields) {
        for (String field : fields) {
            String value = source.optString(field, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Example: " a005930 " becomes "A005930", drops the A and returns "005930". "12345" and
     * "ABC123" both return "".
     */
    public static String normalizeTicker(String raw) {
        String value = raw.trim().toUpperCase(Locale.ROOT);
        // 7자리 코드 앞의 'A' 접두부를 떼어 낸다.
        if (value.startsWith("A") && value.length() == 7) value = value.substring(1);
        // 숫자로 시작하는 6자리 영숫자 또는 7자리 숫자 코드만 통과시킨다.
        return value.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})") ? value : "";
    }

    @Override
    public final List<BrokerExecution> fetchPositions(AccountConfig account, String fromDate,
                                                       String toDate, boolean domesticOnly) {
        try {
            if (!fromDate.equals(toDate)) {
                // 기간 조회는 일자별 실현손익(ka10073) 한 행을 가상 매수·매도 체결 두 건으로 만든다.
                org.json.JSONObject realizedRequest = new org.json.JSONObject()
                        .put("strt_dt", fromDate).put("end_dt", toDate).put("stk_cd", "");
                List<BrokerExecution> result = new ArrayList<>();
                String realizedContinuation = "";
                String realizedKey = "";
                // The first page goes out without continuation headers. Later pages send cont-yn=Y
                // with the next-key from the previous reply.
                for (int page = 0; page < 10; page++) {
                    v3.ApiResponse response = execute(account, "/api/dostk/acnt", "ka10073",
                            realizedRequest, realizedContinuation, realizedKey);
                    realizedKey = (String) response.third;
                    org.json.JSONArray rows = ((org.json.JSONObject) response.first).optJSONArray("dt_stk_rlzt_pl");
                    if (rows != null) {
                        for (int i = 0; i < rows.length(); i++) {
                            org.json.JSONObject row = rows.getJSONObject(i);
                            long quantity = Math.abs(firstLong(row, "cntr_qty"));
                            long buyUnit = Math.abs(firstLong(row, "buy_uv"));
                            long sellUnit = Math.abs(firstLong(row, "cntr_pric"));
                            // Rows without a quantity, buy price or sell price are dropped, so
                            // neither synthetic leg is produced for them.
                            if (quantity <= 0 || buyUnit <= 0 || sellUnit <= 0) continue;
                            String tradeDate = firstString(row, "dt");
                            String ticker = normalizeTicker(firstString(row, "stk_cd"));
                            String name = firstString(row, "stk_nm");
                            // 페이지·행 위치를 토큰에 넣어 같은 값의 행도 서로 구분한다.
                            String rowToken = "KW-" + tradeDate + "-" + ticker + "-" + page + "-" + i;
                            // The buy leg is stamped 090000 and the sell leg 150000 on the same
                            // date. Amounts are quantity × unit price, for example 10 × 50,000 =
                            // 500,000, and the fee field is 0.
                            result.add(new BrokerExecution(rowToken + "-B", rowToken, tradeDate, "090000",
                                    ticker, name, "", "매수", quantity, buyUnit, quantity * buyUnit, 0L,
                                    "외부/미분류"));
                            result.add(new BrokerExecution(rowToken + "-S", rowToken, tradeDate, "150000",
                                    ticker, name, "", "매도", quantity, sellUnit, quantity * sellUnit, 0L,
                                    "외부/미분류"));
                        }
                    }
                    // Paging stops unless the reply says cont-yn=Y and also carries a non-empty
                    // next-key.
                    if (!"Y".equalsIgnoreCase((String) response.second) || realizedKey.isEmpty()) break;
                    realizedContinuation = "Y";
                }
                return result;
            }

            // 하루 조회는 주말을 건너뛰고 일자별 주문체결 내역(kt00007)을 읽는다.
            DateTimeFormatter formatter = DateTimeFormatter.BASIC_ISO_DATE;
            // Dates must be in yyyyMMdd form. Any other form throws DateTimeParseException, which
            // the outer catch rethrows.
            LocalDate date = LocalDate.parse(fromDate, formatter);
            LocalDate endDate = LocalDate.parse(toDate, formatter);
            List<BrokerExecution> result = new ArrayList<>();
            // On this path fromDate equals toDate, so the loop runs for one day at most. A
            // Saturday or Sunday returns an empty list without any request.
            for (; !date.isAfter(endDate); date = date.plusDays(1L)) {
                if (date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY) {
                    continue;
                }
                String tradeDate = date.format(DateTimeFormatter.BASIC_ISO_DATE);
                org.json.JSONObject request = new org.json.JSONObject()
                        .put("qry_tp", "4").put("stk_bond_tp", "1").put("sell_tp", "0")
                        .put("dmst_stex_tp", "%").put("ord_dt", tradeDate).put("stk_cd", "")
                        .put("fr_ord_no", "");
                String continuation = "";
                String nextKey = "";
                // Same 10-page continuation loop as the realized path, but keyed per day.
                for (int page = 0; page < 10; page++) {
                    v3.ApiResponse response = execute(account, "/api/dostk/acnt", "kt00007",
                            request, continuation, nextKey);
                    nextKey = (String) response.third;
                    org.json.JSONArray rows = ((org.json.JSONObject) response.first)
                            .optJSONArray("acnt_ord_cntr_prps_dtl");
                    if (rows != null) {
                        for (int i = 0; i < rows.length(); i++) {
                            org.json.JSONObject row = rows.getJSONObject(i);
                            long quantity = Math.abs(firstLong(row, "cntr_qty"));
                            if (quantity <= 0) continue;
                            String orderNumber = firstString(row, "ord_no");
                            String ticker = normalizeTicker(firstString(row, "stk_cd"));
                            String side = firstString(row, "io_tp_nm", "trde_tp");
                            // Any side text containing 매도, or exactly "1", is a sell. Everything
                            // else, such as "+매수" or "2", is a buy.
                            if (!side.contains("매도") && !"1".equals(side)) side = "매수";
                            else side = "매도";
                            long unitPrice = Math.abs(firstLong(row, "cntr_uv"));
                            // 페이지·행 위치를 토큰에 넣어 같은 값의 체결도 별개 행으로 남긴다.
                            result.add(new BrokerExecution("KW-" + tradeDate + "-" + orderNumber + "-"
                                    + page + "-" + i, orderNumber, tradeDate,
                                    firstString(row, "ord_tm"), ticker, firstString(row, "stk_nm"), "", side,
                                    quantity, unitPrice, quantity * unitPrice,
                                    Math.abs(firstLong(row, "ord_remnq")), "외부/미분류"));
                        }
                    }
                    if (!"Y".equalsIgnoreCase((String) response.second) || nextKey.isEmpty()) break;
                    continuation = "Y";
                }
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final MarketSnapshot fetchMarketSnapshot(AccountConfig account) throws java.io.IOException,
            InterruptedException,
            java.security.NoSuchAlgorithmException, org.json.JSONException {
        List<StockRecord> cached = rankingCache;
        // An empty list is never reused, so a response with no rows is fetched again on the next
        // call.
        if (!cached.isEmpty() && System.currentTimeMillis() - cacheTime < 60_000) {
            cached = new ArrayList<>(cached);
        } else {
            org.json.JSONObject body = new org.json.JSONObject()
                    .put("mrkt_tp", "000").put("sort_tp", "1").put("mang_stk_incls", "16")
                    .put("crd_tp", "0").put("trde_qty_tp", "0").put("pric_tp", "2")
                    .put("trde_prica_tp", "100").put("mrkt_open_tp", "0").put("stex_tp", "3");
            org.json.JSONObject response = request(account, "/api/dostk/rkinfo", "ka10030", body);
            cached = new ArrayList<>();
            org.json.JSONArray rows = response.optJSONArray("tdy_trde_qty_upper");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    org.json.JSONObject row = rows.getJSONObject(i);
                    StockRecord stock = new StockRecord();
                    stock.ticker = normalizeTicker(firstString(row, "stk_cd"));
                    stock.name = firstString(row, "stk_nm");
                    stock.price = Math.abs(firstLong(row, "cur_prc"));
                    stock.score = firstDouble(row, "flu_rt");
                    stock.volume = Math.abs(firstLong(row, "trde_qty"));
                    stock.turnover = Math.abs(firstLong(row, "trde_amt"));
                    // Both ranks are the 1-based position in the response, not values from the
                    // API.
                    stock.bucketRank = i + 1;
                    stock.sectorRank = i + 1;
                    cached.add(stock);
                }
            }
            // The cache gets its own copy, separate from the local list that is averaged below.
            rankingCache = new ArrayList<>(cached);
            cacheTime = System.currentTimeMillis();
        }
        // Averages the flu_rt score of at most the first 30 stocks. Example: scores 2.0, -1.0 and
        // 0.5 average to 0.5. The same value fills both snapshot slots, and an empty list gives 0.
        double average = 0;
        int found = 0;
        for (StockRecord stock : cached) {
            if (found >= 30) break;
            average += stock.score;
            found++;
        }
        average = found == 0 ? 0d : average / found;
        return new MarketSnapshot(average, average, System.currentTimeMillis());
    }

    @Override
    public final org.json.JSONObject placeOrder(AccountConfig account, OrderRequest order)
            throws java.io.IOException, InterruptedException,
            java.security.NoSuchAlgorithmException,
            BrokerErrorException, TradingException, MarketDataException, org.json.JSONException {
        // The order flow lives in OrderSupport.placeOrderSerialized. The listener object carries
        // this broker, the account and the order into that flow.
        return OrderSupport.placeOrderSerialized(this, account, order, new CheckBoxClickListener(15, this, account, order));
    }

    /**
     * Cancelling, and listing open orders, are offered only for valid Kiwoom accounts that are not
     * virtual.
     */
    @Override public final boolean supportsCancel(AccountConfig account) {
        return account.broker == AccountConfig.Broker.KIWOOM && !account.isVirtual()
                && account.isValid();
    }

    @Override
    public final org.json.JSONObject cancelOrder(AccountConfig account,
                                                 com.jalrorio.mobile.model.BrokerOrderRecord record) {
        try {
            com.jalrorio.mobile.model.BrokerExecution execution = record.execution;
            // A record with no execution, or one already marked cancelled, makes no request: cs.v
            // is called and null is returned.
            if (execution == null || record.cancelled) {
                cs.v("키움 원주문 확인 필요");
                return null;
            }
            // 최신 미체결 목록에서 같은 주문이 아직 열려 있음을 다시 확인한 뒤 취소한다.
            List<com.jalrorio.mobile.model.BrokerOrderRecord> open =
                    fetchUnexecutedOrders(account, execution.tradeDate);
            com.jalrorio.mobile.model.BrokerOrderRecord current =
                    (com.jalrorio.mobile.model.BrokerOrderRecord) open.stream()
                    .filter(new OrderRecordMatcher(execution, record, 1))
                    .findFirst().orElseThrow(new NotFoundSupplier(9));
            // The exchange comes from the fresh open-order record, KRX or NXT. The order number,
            // ticker and cancel quantity come from the stored execution.
            org.json.JSONObject body = new org.json.JSONObject()
                    .put("dmst_stex_tp", current.exchange)
                    .put("orig_ord_no", execution.brokerOrderNumber)
                    .put("stk_cd", execution.ticker)
                    .put("cncl_qty", Long.toString(execution.remainingQuantity));
            org.json.JSONObject response = request(account, "/api/dostk/ordr", "kt10003", body);
            String cancelOrder = response.getString("ord_no");
            // The cancel is accepted only if the new order number is 1 to 20 digits and not all
            // zeros, base_orig_ord_no equals the original order, and cncl_qty equals the requested
            // remaining quantity. A missing field makes getString throw.
            if (!cancelOrder.matches("[0-9]{1,20}") || cancelOrder.matches("0+")
                    || !execution.brokerOrderNumber.equals(response.getString("base_orig_ord_no"))
                    || execution.remainingQuantity != Long.parseLong(
                            response.getString("cncl_qty").trim())) {
                cs.x("키움 취소 접수 불일치");
                return null;
            }
            // The reply only shows that the cancel was accepted, so the result marks cancellation
            // as not yet confirmed.
            return new org.json.JSONObject()
                    .put("cancellationConfirmed", false);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override public final AccountSnapshot fetchAccountSnapshot(AccountConfig account)
                throws java.io.IOException, InterruptedException,
            java.security.NoSuchAlgorithmException, org.json.JSONException {
        org.json.JSONObject body = new org.json.JSONObject()
                .put("qry_tp", "1")
                .put("dmst_stex_tp", account.isDataReal() ? "SOR" : "KRX");
        org.json.JSONObject balance = request(account, "/api/dostk/acnt", "kt00018", body);
        if (!balance.has("prsm_dpst_aset_amt") || !balance.has("tot_evlt_amt")) {
            cs.x("키움 잔고 응답의 자산 합계 필드가 없습니다.");
            return null;
        }
        List<Position> positions = new ArrayList<>();
        org.json.JSONArray rows = balance.optJSONArray("acnt_evlt_remn_indv_tot");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject row = rows.getJSONObject(i);
                // Holdings with zero quantity are skipped. Evaluated profit and profit rate keep
                // their sign, while prices and amounts are made positive.
                long quantity = Math.abs(firstLong(row, "rmnd_qty"));
                if (quantity <= 0) continue;
                positions.add(new Position(normalizeTicker(firstString(row, "stk_cd")),
                        firstString(row, "stk_nm"), quantity,
                        Math.abs(firstLong(row, "cur_prc")), Math.abs(firstLong(row, "evlt_amt")),
                        firstLong(row, "evltv_prft"), firstDouble(row, "prft_rt")));
            }
        }
        long deposit = Math.abs(firstLong(balance, "prsm_dpst_aset_amt"));
        long evaluation = Math.abs(firstLong(balance, "tot_evlt_amt"));
        // The first value is estimated deposit assets minus total evaluation, floored at 0.
        // Example: 10,000,000 − 7,500,000 = 2,500,000, and an evaluation above the deposit gives
        // 0.
        return new AccountSnapshot(Math.max(0L, deposit - evaluation),
                deposit, Math.abs(firstLong(balance, "tot_pur_amt")), evaluation,
                firstLong(balance, "tot_evlt_pl"), firstDouble(balance, "tot_prft_rt"),
                System.currentTimeMillis(), positions);
    }

    /**
     * Lists today's open original buy and sell orders through ka10075, reading up to 50 pages. It
     * returns null instead of a partial list whenever an order number, quantity or page sequence
     * fails its checks.
     */
    @Override public final List<BrokerOrderRecord> fetchUnexecutedOrders(
            AccountConfig account, String tradeDate)
            throws java.io.IOException, InterruptedException,
            java.security.NoSuchAlgorithmException, org.json.JSONException {
        if (!supportsCancel(account)) {
            cs.v("키움 계좌 확인 필요");
            return null;
        }
        // 오늘이 아닌 날짜는 빈 목록을 돌려준다.
        boolean today = java.time.LocalDate.now(ZoneId.of("Asia/Seoul"))
                .format(DateTimeFormatter.BASIC_ISO_DATE).equals(tradeDate);
        if (!today) return new ArrayList<>();
        org.json.JSONObject body = new org.json.JSONObject()
                .put("all_stk_tp", "0").put("trde_tp", "0").put("stk_cd", "")
                .put("stex_tp", account.isReal() ? "0" : "1");
        List<BrokerOrderRecord> result = new ArrayList<>();
        // orderNumbers catches an order number repeated across any page, and continuationKeys
        // catches a next-key served twice, which would otherwise loop forever.
        java.util.Set<String> continuationKeys = new java.util.HashSet<>();
        java.util.Set<String> orderNumbers = new java.util.HashSet<>();
        String continuation = "";
        String nextKey = "";
        for (int page = 0; page < 50; page++) {
            v3.ApiResponse response = execute(account, "/api/dostk/acnt", "ka10075",
                    body, continuation, nextKey);
            String contYn = (String) response.second;
            nextKey = (String) response.third;
            org.json.JSONArray rows = ((org.json.JSONObject) response.first).getJSONArray("oso");
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject row = rows.getJSONObject(i);
                String orderNumber = firstString(row, "ord_no");
                String ticker = normalizeTicker(firstString(row, "stk_cd"));
                // A leading sign is removed, so "+매수" becomes "매수" and "-매도" becomes "매도". Any
                // other side text is skipped below.
                String side = firstString(row, "io_tp_nm").replaceFirst("^[+-]", "");
                String exchange = firstString(row, "stex_tp");
                // 주문번호가 숫자가 아니거나 중복되면 응답 전체를 신뢰하지 않는다.
                if (!orderNumber.matches("[0-9]{1,20}") || orderNumber.matches("0+")
                        || !orderNumbers.add(orderNumber)) {
                    cs.x("키움 미체결 주문번호 불일치");
                    return null;
                }
                if (!("매수".equals(side) || "매도".equals(side))) continue;
                // Only rows whose orig_ord_no is all zeros are kept. A blank value does not match
                // "0+", so those rows are skipped too.
                if (!firstString(row, "orig_ord_no").matches("0+")) continue;
                if (!ticker.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) continue;
                // Exchange "1" is always kept, and "2" only for real accounts. They map to KRX and
                // NXT in the record.
                if (!("1".equals(exchange) || account.isReal() && "2".equals(exchange))) continue;
                // Both quantities are required. A missing field or non-numeric text throws instead
                // of being read as 0.
                long quantity = Long.parseLong(row.getString("ord_qty").trim());
                long remaining = Long.parseLong(row.getString("oso_qty").trim());
                // The remaining quantity must be between 1 and the order quantity. Example: 5
                // remaining of 10 passes, while 0 or 11 rejects the whole list.
                if (remaining <= 0 || remaining > quantity) {
                    cs.x("키움 미체결 수량 불일치");
                    return null;
                }
                String orderToken = "";
                BrokerExecution execution = new BrokerExecution(
                        orderToken, orderNumber, tradeDate, firstString(row, "tm"), ticker, "", "",
                        side, 0L, 0L, 0L, remaining, "키움증권");
                result.add(new BrokerOrderRecord(
                        execution, quantity, 0L, 0L, "", "1".equals(exchange) ? "KRX" : "NXT",
                        false));
            }
            // cont-yn "N" ends the list even if a next-key was also sent.
            if ("N".equalsIgnoreCase(contYn)) return result;
            // cont-yn과 next-key가 모두 비어 있으면 마지막 페이지로 본다.
            if (contYn.codePoints().allMatch(Character::isWhitespace)
                    && nextKey.codePoints().allMatch(Character::isWhitespace)) {
                return result;
            }
            // Set before the checks below. If a check fails, the method returns null and the value
            // is never sent.
            continuation = "Y";
            // cont-yn=Y이고 처음 보는 next-key가 있을 때만 다음 페이지를 읽는다.
            if (!"Y".equalsIgnoreCase(contYn) || nextKey.codePoints().allMatch(
                    Character::isWhitespace) || !continuationKeys.add(nextKey)) {
                cs.x("키움 미체결 페이지 불완전");
                return null;
            }
        }
        // More than 50 pages is treated as an incomplete list, so null is returned instead of a
        // partial result.
        cs.x("키움 미체결 페이지 한도 초과");
        return null;
    }

    /** 검사 예외를 선언 없이 그대로 다시 던진다. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the code type-checks without a
        // throws clause. The cast is erased at run time, so the original exception object is
        // thrown as it is. Writing "throw sneakyThrow(...)" lets callers end a non-void method.
        throw (T) thrown;
    }

}
