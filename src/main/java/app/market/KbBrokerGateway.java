/*
 * Implements BrokerGateway against a JSON-over-HTTP brokerage API. The inquiry methods build a
 * JSON body and send it through sendRequest, which spaces calls at least 350 ms apart, reuses or
 * renews an OAuth access token cached in the SecureStore, wraps the body in a dataHeader/dataBody
 * envelope, and throws on error replies through checkResultCode. Replies are then mined with the
 * recursive helpers collectJsonObjects and findJsonObjectWithKey and with the opt* readers, which
 * accept several alternative field names and turn unparsable numbers into zero. Order placement
 * and pending-order lookups are handed to OrderSupport and OverrideResponseHandler together with
 * RequestSender instances tied to this gateway. The shared mutable state is lastRequestAt and the
 * cached token entries, which sendRequest touches only under this object's monitor.
 */
package app.market;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.SecureStore;

import app.dispatch.CheckBoxClickListener;
import billing.override.OverrideResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one cached token at a time in store, tied to one app key and account pair through the
 * fingerprint check in sendRequest.
 */
public final class KbBrokerGateway implements BrokerGateway {

    /**
     * Holds the cached access token, its expiry in epoch milliseconds and the fingerprint of the
     * account it was issued for; in this class these entries are read and written only inside the
     * second synchronized block of sendRequest.
     */
    public final SecureStore store;

    /**
     * Wall-clock milliseconds at which the throttle in sendRequest last released a request; it
     * starts at 0, so the first call never waits.
     */
    public long lastRequestAt;

    public KbBrokerGateway(SecureStore store, AvsApplication application) {
        this.store = store;
        application.getApplicationContext();
    }

    /**
     * Walks a JSON tree depth-first and appends each JSONObject it meets, a parent before its
     * nested objects. Arrays are descended into but not added, and strings, numbers and nulls are
     * ignored. Example: {a:{b:1},c:[{d:2}]} yields the outer object, {b:1} and {d:2}, with sibling
     * order following keys(). Flattening lets callers scan records without knowing how deeply the
     * reply nests them.
     */
    public static void collectJsonObjects(Object value, ArrayList list) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            list.add(object);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                collectJsonObjects(object.opt(keys.next()), list);
            }
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectJsonObjects(array.opt(i), list);
            }
        }
    }

    /**
     * Returns a POST connection that is not yet connected, with JSON content headers and a 15 s
     * connect and 25 s read timeout. Callers add their own headers before getOutputStream, because
     * request properties can't be set once the connection is connected.
     */
    public static HttpURLConnection openPostConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    // Drops leading non-digit characters and keeps at most the last six characters.
    public static String toShortSymbolCode(String code) {
        // Null becomes empty, so the loop and the substring below always see a string. Example:
        // "A005930" (7 chars) loses the leading A and gives "005930"; "KR7005930003" loses K and
        // R, stops at the digit 7 with ten characters left, and the tail keeps "930003".
        String trimmed = code == null ? "" : code.trim();
        // Stripping stops at the first digit or once six characters remain, so a short code such
        // as "ABC" passes through unchanged.
        while (trimmed.length() > 6 && !Character.isDigit(trimmed.charAt(0))) {
            trimmed = trimmed.substring(1);
        }
        return trimmed.length() > 6 ? trimmed.substring(trimmed.length() - 6) : trimmed;
    }

    /**
     * Returns only for a valid config of the KB broker; any other case, including null, falls
     * through to cs.v with a message asking the user to finish setting up a real account.
     * sendRequest, cancelOrder and getUnexecutedCount call it before they send anything.
     */
    public static void requireRealAccount(AccountConfig accountConfig) {
        if (accountConfig != null && accountConfig.broker == AccountConfig.Broker.KB && accountConfig.isValid()) {
            return;
        }
        cs.v("KB증권 실전 계좌 설정을 먼저 완료하세요.");
    }

    /**
     * Looks only at the object's own keys, in the given order, and returns the first value that is
     * non-empty after trimming, or "" when there is none. A key that is absent counts as empty
     * through the "" fallback.
     */
    public static String optFirstString(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Works like optFirstString but searches the whole tree. For each key it takes the first
     * object, in depth-first order, that has the key; if that holder's value is blank, it moves on
     * to the next key rather than looking deeper for another holder of the same key.
     */
    public static String findFirstString(JSONObject object, String... keys) {
        for (String key : keys) {
            JSONObject holder = findJsonObjectWithKey(object, key);
            if (holder != null) {
                String value = holder.optString(key, "").trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Reads the first non-blank field among keys, removes thousands separators, rounds and returns
     * the magnitude; a missing or unparsable value gives 0. Example: "-1,234.5" becomes -1234.5,
     * Math.round gives -1234, and the result is 1234.
     */
    public static long optAbsLong(JSONObject object, String... keys) {
        long rounded = 0;
        try {
            rounded = Math.round(Double.parseDouble(optFirstString(object, keys).replace(",", "")));
        } catch (Exception e) {
        }
        return Math.abs(rounded);
    }

    /**
     * Uses the same lookup as optAbsLong but neither rounds nor drops the sign, so "-1.25" gives
     * -1.25 and a missing or unparsable field gives 0.0.
     */
    public static double optDouble(JSONObject object, String... keys) {
        try {
            return Double.parseDouble(optFirstString(object, keys).replace(",", ""));
        } catch (Exception e) {
            return 0.0d;
        }
    }

    // A processFlag of "B" is treated as a failure even when the result code reports success.
    public static void checkResultCode(JSONObject response) {
        try {
            // A reply with no result code field anywhere counts as success, as do the codes 200, 0
            // and 00000 and SUCCESS in any case.
            String code = findFirstString(response, "resultCode", "successCode", "rsp_cd");
            boolean success = code.isEmpty() || "200".equals(code) || "0".equals(code) || "00000".equals(code) || "SUCCESS".equalsIgnoreCase(code);
            if (success && !"B".equalsIgnoreCase(findFirstString(response, "processFlag"))) {
                return;
            }
            // With processFlag B, processCode is the most specific reason and comes first;
            // otherwise it is only the last fallback. Example: resultCode 200, processFlag B and
            // processCode 1861 give a message made of the broker prefix followed by 1861.
            if ("B".equalsIgnoreCase(findFirstString(response, "processFlag"))) {
                code = findFirstString(response, "processCode", "resultCode", "successCode", "rsp_cd");
            } else {
                code = findFirstString(response, "resultCode", "successCode", "rsp_cd", "processCode");
            }
            StringBuilder sb = new StringBuilder("KB증권");
            sb.append(code.isEmpty() ? "" : " ".concat(code));
            sb.append(" · ");
            String message = findFirstString(response, "o_msg", "processMessage", "rsp_msg", "message", "resultMessage");
            sb.append(message.isEmpty() ? "응답 오류" : message);
            // The plain Exception is a checked exception; sneakyThrow lets it leave this method,
            // which declares no throws clause, unchanged.
            throw new Exception(sb.toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Hashes appKey and accountNumber, joined by a pipe, with SHA-256 and renders the 32 bytes as
     * 64 lowercase hex digits. sendRequest compares the result with the stored fingerprint, so a
     * token issued for another key or account is not reused.
     */
    public static String buildTokenFingerprint(AccountConfig accountConfig) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((accountConfig.appKey + "|" + accountConfig.accountNumber).getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format(Locale.ROOT, "%02x", new Object[]{Byte.valueOf(b)}));
        }
        return sb.toString();
    }

    // Recognises the "no data" reply of the execution inquiry, which is not an error.
    public static boolean isEmptyInquiryResponse(String path, JSONObject response) {
        JSONObject header;
        JSONArray records;
        // Applies only to the execution inquiry path used by fetchPositions; any other path, a
        // null reply or a reply without dataHeader is left to checkResultCode.
        if (!"/api/v1/ssqm2341".equals(path) || response == null || (header = response.optJSONObject("dataHeader")) == null) {
            return false;
        }
        JSONObject body = response.optJSONObject("dataBody");
        // Every condition must hold: header resultCode 200 together with processFlag B and
        // processCode 1861, the exact no-data message, an empty Record1 array, a grid count of one
        // or more zeros such as "0" or "000", and a blank continuation key. A blank grid_cnt1
        // fails the 0+ match.
        if (body == null || !"200".equals(header.optString("resultCode").trim()) || !"B".equals(header.optString("processFlag").trim()) || !"1861".equals(header.optString("processCode").trim()) || !"조회할 자료가 없습니다.".equals(body.optString("o_msg").trim()) || (records = body.optJSONArray("Record1")) == null || records.length() != 0 || !body.optString("grid_cnt1").trim().matches("0+") || !body.optString("nxt_key", "").trim().isEmpty()) {
            return false;
        }
        // Execution totals that are present must also be all zeros; a total that is absent is
        // accepted.
        for (String key : new String[]{"b_ccls_q", "s_ccls_q", "b_ccls_amt", "s_ccls_amt"}) {
            if (body.has(key) && !body.optString(key).trim().matches("0+")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the body from the error stream for non-2xx statuses and from the input stream
     * otherwise, so error replies are still parsed for their message.
     */
    public static JSONObject readJsonResponse(HttpURLConnection connection) {
        try {
            InputStream stream;
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                stream = connection.getErrorStream();
            } else {
                stream = connection.getInputStream();
            }
            StringBuilder sb = new StringBuilder();
            // getErrorStream can return null, and then the body is treated as empty.
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Lines are joined without separators, which is harmless for JSON because
                        // line breaks between tokens are only whitespace.
                        sb.append(line);
                    }
                }
            }
            // The connection is released before parsing, so a body that is not valid JSON is still
            // disconnected and then fails in the JSONObject constructor.
            connection.disconnect();
            // An empty body becomes an empty object, which checkResultCode treats as success
            // because it finds no code field.
            JSONObject response = sb.length() == 0 ? new JSONObject() : new JSONObject(sb.toString());
            // A non-2xx status always throws, using the first message field found anywhere in the
            // body, or a generic error text when there is none.
            if (responseCode < 200 || responseCode >= 300) {
                StringBuilder message = new StringBuilder("KB증권 HTTP ");
                message.append(responseCode);
                message.append(" · ");
                String detail = findFirstString(response, "o_msg", "processMessage", "rsp_msg", "message", "resultMessage");
                message.append(detail.isEmpty() ? "응답 오류" : detail);
                throw new Exception(message.toString());
            }
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Performs a depth-first, pre-order search: an object that has the key is returned before any
     * of its children are visited, and siblings are tried in keys() order or array index order.
     * Returns null for primitives, for null and for trees without the key.
     */
    public static JSONObject findJsonObjectWithKey(Object value, String key) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has(key)) {
                return object;
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                JSONObject found = findJsonObjectWithKey(object.opt(keys.next()), key);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (!(value instanceof JSONArray)) {
            return null;
        }
        JSONArray array = (JSONArray) value;
        for (int i = 0; i < array.length(); i++) {
            JSONObject found = findJsonObjectWithKey(array.opt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Prefers a site-local IPv4 address, then any other IPv4 address, then the loopback address.
    public static JSONObject buildRequestHeader() throws JSONException {
        String hostAddress;
        // Stays empty until an IPv4 address is found; the first address that is not site-local is
        // kept only as a fallback.
        String address = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                loop0:
                while (true) {
                    if (!networkInterfaces.hasMoreElements()) {
                        break;
                    }
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    // Interfaces that are down or loopback are skipped entirely.
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        while (inetAddresses.hasMoreElements()) {
                            InetAddress inetAddress = inetAddresses.nextElement();
                            if ((inetAddress instanceof Inet4Address) && !inetAddress.isLoopbackAddress() && (hostAddress = inetAddress.getHostAddress()) != null && !hostAddress.isEmpty()) {
                                // A site-local address (10/8, 172.16/12, 192.168/16) ends both
                                // loops at once through the label.
                                if (inetAddress.isSiteLocalAddress()) {
                                    address = hostAddress;
                                    break loop0;
                                }
                                if (address.isEmpty()) {
                                    address = hostAddress;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
        // An exception while enumerating keeps whatever was found before it; when nothing was
        // found, the header carries 127.0.0.1.
        String ipAddress = address.isEmpty() ? "127.0.0.1" : address;
        return new JSONObject().put("ipAddr", ipAddress).put("macAddr", "00:00:00:00:00:00");
    }

    /**
     * Sends the orderable-cash inquiry for the short code and reads pcnt100_ordr_psbl_amt from
     * dataBody, or from the top level when dataBody is absent. It then derives the affordable
     * share count by integer division: 1,000,000 orderable at a unit price of 70,000 gives 14
     * shares, and the remainder is dropped. The inquiry is sent before the price check, so a
     * non-positive unitPrice still takes one throttled request before the TradingException.
     */
    @Override
    public final CashBuyingPower fetchBuyingPower(AccountConfig accountConfig, String code, long unitPrice) throws IOException, InterruptedException, NoSuchAlgorithmException, TradingException, JSONException {
        JSONObject response = sendRequest(accountConfig, "/api/v1/ssqm1802", new JSONObject().put("is_no", toShortSymbolCode(code)));
        JSONObject body = response.optJSONObject("dataBody");
        long orderableAmount = OrderSupport.parseRequiredLong("pcnt100_ordr_psbl_amt", body != null ? body : response);
        if (unitPrice <= 0) {
            throw new TradingException("공식 최대체결단가 미확인 · 매수 미전송");
        }
        return new CashBuyingPower(orderableAmount, orderableAmount / unitPrice, unitPrice, true);
    }

    @Override
    public final List fetchChart(AccountConfig accountConfig, String code, int count) {
        return Collections.emptyList();
    }

    /**
     * Builds BrokerExecution records, one per filled item, by querying the execution inquiry once
     * for each weekday between from and to.
     */
    @Override
    public final List fetchPositions(AccountConfig accountConfig, String from, String to, boolean force) {
        try {
            LocalDate startDate;
            LocalDate endDate;
            requireRealAccount(accountConfig);
            if (from == null) {
                from = "";
            }
            try {
                // All non-digits are removed first, so both yyyyMMdd and dashed yyyy-MM-dd input
                // parse; a null or unparsable bound makes the whole result empty below.
                startDate = LocalDate.parse(from.replaceAll("[^0-9]", ""), DateTimeFormatter.BASIC_ISO_DATE);
            } catch (Exception unused) {
                startDate = null;
            }
            if (to == null) {
                to = "";
            }
            try {
                endDate = LocalDate.parse(to.replaceAll("[^0-9]", ""), DateTimeFormatter.BASIC_ISO_DATE);
            } catch (Exception unused2) {
                endDate = null;
            }
            // An inverted range also returns an empty list without sending any request.
            if (startDate == null || endDate == null || endDate.isBefore(startDate)) {
                return Collections.emptyList();
            }
            // Queries at most 31 days back from the end date.
            if (startDate.isBefore(endDate.minusDays(31L))) {
                // After clamping, the window covers at most 32 calendar days, inclusive, from
                // endDate minus 31 through endDate.
                startDate = endDate.minusDays(31L);
            }
            ArrayList executions = new ArrayList();
            LocalDate day = startDate;
            // Days are fetched one at a time, so each weekday adds one throttled round trip that
            // starts at least 350 ms after the previous one.
            while (!day.isAfter(endDate)) {
                // Weekdays only.
                if (day.getDayOfWeek().getValue() < 6) {
                    // Only the order date changes between calls; nxt_key is always sent blank, so
                    // no continuation page is requested.
                    JSONObject response = sendRequest(accountConfig, "/api/v1/ssqm2341", new JSONObject().put("inq_clsf", "1").put("ccls_clsf", "1").put("ordr_dt", day.format(DateTimeFormatter.BASIC_ISO_DATE)).put("is_cd", "").put("ordr_no", "").put("mthr_ordr_no", "").put("orgn_ordr_no", "").put("s_ccls_amt", "").put("b_ccls_amt", "").put("s_ccls_q", "").put("b_ccls_q", "").put("ac_nm", "").put("is_nm", "").put("cn_clsf", "1").put("nxt_key", ""));
                    JSONObject body = response.optJSONObject("dataBody");
                    if (body == null) {
                        body = response;
                    }
                    ArrayList objects = new ArrayList();
                    // Flattening finds records at any depth; wrapper objects without a usable code
                    // or with zero filled quantity are dropped by the check below.
                    collectJsonObjects(body, objects);
                    Iterator it = objects.iterator();
                    while (it.hasNext()) {
                        JSONObject item = (JSONObject) it.next();
                        String shortSymbolCode = toShortSymbolCode(optFirstString(item, "stnd_is_no", "stnd_is_cd", "is_cd"));
                        long executedQuantity = optAbsLong(item, "tl_ccls_q", "ccls_q");
                        // Accepts six-character codes that start with a digit, such as 005930 or
                        // 0000A0, and only items with a positive filled quantity.
                        if (shortSymbolCode.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})") && executedQuantity > 0) {
                            // The side is sell when the trade label contains the Korean word for
                            // sell or equals "1", otherwise buy. The id joins the prefix, the
                            // yyyyMMdd day, the order number, the code and the time with dashes,
                            // so it is the same each time the same day is read again.
                            String tradeType = optFirstString(item, "trd_dl_ccd_nm", "sll_buy_dvsn_cd_name", "ordr_jb_clsf");
                            executions.add(new BrokerExecution("KB-" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + optFirstString(item, "ordr_no") + "-" + shortSymbolCode + "-" + optFirstString(item, "ccls_ntc_tm", "ordr_tm"), optFirstString(item, "ordr_no"), day.toString(), optFirstString(item, "ccls_ntc_tm", "ordr_tm"), shortSymbolCode, optFirstString(item, "hngl_shrt_nm", "is_nm"), "미분류", (tradeType.contains("매도") || "1".equals(tradeType)) ? "매도" : "매수", executedQuantity, optAbsLong(item, "ccls_uprc", "ccls_prc"), optAbsLong(item, "ccls_amt"), optAbsLong(item, "nccls_q"), "KB증권 동기화"));
                        }
                    }
                }
                day = day.plusDays(1L);
            }
            return executions;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final MarketSnapshot fetchMarketSnapshot(AccountConfig accountConfig) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        JSONObject response = sendRequest(accountConfig, "/api/v1/ivsa0070", new JSONObject());
        JSONObject body = response.optJSONObject("dataBody");
        if (body == null) {
            body = response;
        }
        ArrayList objects = new ArrayList();
        collectJsonObjects(body, objects);
        double kospiChange = 0.0d;
        double kosdaqChange = 0.0d;
        double kospiPrice = 0.0d;
        double kosdaqPrice = 0.0d;
        for (Object obj : objects) {
            JSONObject item = (JSONObject) obj;
            String upperCase = optFirstString(item, "indx_nm", "mkt_nm", "is_nm").replace(" ", "").toUpperCase(Locale.ROOT);
            if (upperCase.contains("KOSPI") || upperCase.contains("코스피")) {
                // The first item with a non-zero level wins; a matching item whose level reads 0
                // leaves the slot open for a later one.
                if (kospiPrice == 0.0) {
                    kospiPrice = optDouble(item, "now_indx_p2", "now_prc");
                    kospiChange = optDouble(item, "up_dwn_r_p2");
                }
            } else if ((upperCase.contains("KOSDAQ") || upperCase.contains("코스닥")) && kosdaqPrice == 0.0) {
                kosdaqPrice = optDouble(item, "now_indx_p2", "now_prc");
                kosdaqChange = optDouble(item, "up_dwn_r_p2");
            }
        }
        // Only the two index levels and change rates come from the reply; the other fields are
        // fixed zero, false or empty values, and the timestamp is taken locally.
        return new MarketSnapshot(kospiChange, kosdaqChange, kospiPrice, kosdaqPrice, 0L, 0L, 0L, false, "", 0L, 0L, 0L, false, "", System.currentTimeMillis());
    }

    /**
     * Delegates to OrderSupport.placeOrderSerialized, passing this gateway, the account, the
     * request and a CheckBoxClickListener built from the same three values with the constant 11.
     */
    @Override
    public final JSONObject placeOrder(AccountConfig accountConfig, OrderRequest orderRequest) throws IOException, InterruptedException, NoSuchAlgorithmException, BrokerErrorException, TradingException, MarketDataException, JSONException {
        return OrderSupport.placeOrderSerialized(this, accountConfig, orderRequest, new CheckBoxClickListener(11, this, accountConfig, orderRequest));
    }

    /**
     * Demands isReal() in addition to the checks of requireRealAccount, and returns false instead
     * of reporting; fetchUnexecutedOrders uses it as its gate.
     */
    @Override
    public final boolean supportsCancel(AccountConfig accountConfig) {
        return accountConfig.broker == AccountConfig.Broker.KB && accountConfig.isReal() && accountConfig.isValid();
    }

    // Cancels only a same-day order whose open remainder still matches the original ticker and quantity.
    @Override
    public final JSONObject cancelOrder(AccountConfig accountConfig, BrokerOrderRecord record) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        requireRealAccount(accountConfig);
        if (accountConfig.broker != AccountConfig.Broker.KB || !accountConfig.isReal()) {
            cs.v("KB 실전계좌가 아닙니다.");
            return null;
        }
        RequestSender requestSender = new RequestSender(this, accountConfig, 1);
        // Today is taken in Asia/Seoul and compared with the record's tradeDate in yyyyMMdd form,
        // so a record from an earlier day is refused.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        BrokerExecution execution = record.execution;
        // The remainder must be positive and no larger than the record's quantity: an order of 10
        // with 4 unfilled passes, while 12 unfilled does not.
        if (execution == null || record.cancelled || !today.format(DateTimeFormatter.BASIC_ISO_DATE).equals(execution.tradeDate) || execution.remainingQuantity <= 0 || execution.remainingQuantity > record.quantity) {
            cs.v("당일 원주문과 미체결 수량을 확인하세요.");
            return null;
        }
        String orderNumber = execution.brokerOrderNumber;
        String ticker = execution.ticker;
        // The pending-order payload is a LinkedHashMap keyed by order number; when there is no
        // entry for this number, the method returns without sending anything.
        KbOrderEntry openOrder = (KbOrderEntry) ((LinkedHashMap) OverrideResponseHandler.fetchPendingOrders(requestSender, today).payload).get(orderNumber);
        if (openOrder == null) {
            cs.x("KB 원주문과 현재 미체결 주문이 일치하지 않아 취소하지 않았습니다.");
            return null;
        }
        // A different ticker or remaining quantity means the order has changed since the record
        // was made, for example through a partial fill, so nothing is sent.
        if (!openOrder.ticker.equals(ticker) || execution.remainingQuantity <= 0 || openOrder.remainingQuantity != execution.remainingQuantity) {
            cs.x("KB 원주문과 현재 미체결 주문이 일치하지 않아 취소하지 않았습니다.");
            return null;
        }
        JSONObject cancelRequest = new JSONObject().put("crct_clsf", "2").put("is_cd", openOrder.ticker).put("orgn_ordr_no", orderNumber).put("ordr_q", "");
        try {
            JSONObject result = OverrideResponseHandler.unwrapBody(requestSender.send("/api/v1/ssam1806", cancelRequest));
            String cancelOrderNumber = OverrideResponseHandler.readOrderNumber("ordr_no", result);
            // The reply must echo the original order number, carry a new order number that differs
            // from it, repeat the ticker and correction class 2, and show an order quantity of 0;
            // anything else throws.
            if (orderNumber.equals(OverrideResponseHandler.readOrderNumber("orgn_ordr_no", result)) && !orderNumber.equals(cancelOrderNumber) && openOrder.ticker.equals(result.optString("is_cd", "").trim()) && "2".equals(result.optString("crct_clsf", "").trim()) && OverrideResponseHandler.readQuantity("ordr_q", result) == 0) {
                return new JSONObject().put("originalOrderNumber", orderNumber).put("cancelOrderNumber", cancelOrderNumber).put("status", "ACKNOWLEDGED").put("cancellationConfirmed", OverrideResponseHandler.confirmAmendedOrder(requestSender, today, orderNumber, cancelOrderNumber, openOrder));
            }
            throw new IOException("KB 취소 응답이 원주문과 일치하지 않습니다.");
        } catch (Exception e) {
            // Every failure after the request is built ends up wrapped here, including the
            // mismatch thrown just above, with a message telling the user not to resend and to
            // check the order history.
            throw new IOException("KB 취소 결과 미확정 · 재전송하지 말고 증권사 주문내역을 확인하세요.", e);
        }
    }

    @Override
    public final AccountSnapshot fetchAccountSnapshot(AccountConfig accountConfig) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        JSONObject response = sendRequest(accountConfig, "/api/v1/ssqm2932", new JSONObject().put("inq_clsf", "1").put("scrts_ccd", "0").put("excg_mktpr_ccd", "0").put("bnd_val_wy_cd", "1"));
        JSONObject body = response.optJSONObject("dataBody");
        if (body == null) {
            body = response;
        }
        // The reply must contain at least one of the three cash fields somewhere in the tree;
        // otherwise cs.x is called with a missing-field message and null is returned.
        if (findJsonObjectWithKey(body, "pcnt100_ordr_psbl_amt") == null && findJsonObjectWithKey(body, "ordr_psbl_csh") == null && findJsonObjectWithKey(body, "tfnd") == null) {
            cs.x("KB 잔고 응답의 주문가능 현금 필드가 없습니다.");
            return null;
        }
        ArrayList objects = new ArrayList();
        collectJsonObjects(body, objects);
        ArrayList<Position> positions = new ArrayList<>();
        for (Object obj : objects) {
            JSONObject item = (JSONObject) obj;
            String shortSymbolCode = toShortSymbolCode(optFirstString(item, "is_cd", "stnd_is_no", "stnd_is_cd"));
            long quantity = 0;
            // The largest of the five quantity fields wins, so blnc_q 10 and hldg_q 12 give 12,
            // and whichever name the reply uses is picked up.
            for (String key : new String[]{"blnc_q", "hldg_q", "hld_q", "ec_q", "rmnd_q"}) {
                quantity = Math.max(quantity, optAbsLong(item, key));
            }
            // Only items with a six-character code that starts with a digit and a positive
            // quantity become positions.
            if (shortSymbolCode.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})") && quantity > 0) {
                String name = optFirstString(item, "is_nm", "hngl_shrt_nm");
                long currentPrice = optAbsLong(item, "now_prc", "cur_prc");
                long profitLoss = 0;
                try {
                    // Profit or loss keeps its sign, unlike the amounts read through optAbsLong.
                    profitLoss = Math.round(Double.parseDouble(optFirstString(item, "pl_amt", "val_pl", "evlu_pl_amt").replace(",", "")));
                } catch (Exception unused) {
                }
                positions.add(new Position(shortSymbolCode, name, quantity, currentPrice, optAbsLong(item, "val_amt", "evlu_amt"), profitLoss, optDouble(item, "yld", "val_yld", "evlu_pfls_rt"), optAbsLong(item, "byng_avr_prc", "pchs_avg_pric"), optAbsLong(item, "byng_amt", "pchs_amt")));
            }
        }
        long cashRound = 0;
        try {
            // Totals are searched for anywhere in the tree; cash and the purchase and market-value
            // totals lose their sign, while the profit-loss total keeps it.
            cashRound = Math.round(Double.parseDouble(findFirstString(body, "pcnt100_ordr_psbl_amt", "ordr_psbl_csh", "tfnd").replace(",", "")));
        } catch (Exception unused) {
        }
        long cash = Math.abs(cashRound);
        long purchaseRound = 0;
        try {
            purchaseRound = Math.round(Double.parseDouble(findFirstString(body, "byng_amt_sum").replace(",", "")));
        } catch (Exception unused) {
        }
        long purchaseTotal = Math.abs(purchaseRound);
        long valueRound = 0;
        try {
            valueRound = Math.round(Double.parseDouble(findFirstString(body, "val_amt_sum").replace(",", "")));
        } catch (Exception unused) {
        }
        long marketValueTotal = Math.abs(valueRound);
        long profitLossTotal = 0;
        try {
            profitLossTotal = Math.round(Double.parseDouble(findFirstString(body, "pl_amt_sum").replace(",", "")));
        } catch (Exception unused) {
        }
        double yield = 0.0d;
        try {
            yield = Double.parseDouble(findFirstString(body, "yld_sum").replace(",", ""));
        } catch (Exception unused2) {
        }
        // Falls back to the sums over the positions when the totals are missing.
        if (marketValueTotal <= 0) {
            for (Object obj2 : positions) {
                marketValueTotal += ((Position) obj2).marketValue;
            }
        }
        if (purchaseTotal <= 0) {
            for (Object obj3 : positions) {
                purchaseTotal += ((Position) obj3).purchaseAmount;
            }
        }
        // Total assets are cash plus market value: 500,000 in cash and 1,200,000 in holdings give
        // 1,700,000.
        return new AccountSnapshot(cash, cash + marketValueTotal, purchaseTotal, marketValueTotal, profitLossTotal, yield, System.currentTimeMillis(), positions);
    }

    @Override
    public final JSONObject fetchQuoteJson(AccountConfig accountConfig, String code) {
        try {
            JSONObject response = sendRequest(accountConfig, "/api/v1/ivu10140", new JSONObject().put("excg_clsf", "0").put("shrt_cd", toShortSymbolCode(code)));
            JSONObject quote = response.optJSONObject("dataBody");
            if (quote == null) {
                quote = response;
            }
            // Narrows the reply to the first nested object that carries now_prc, so all price
            // fields are read from the same record even when the quote is wrapped.
            JSONObject priceHolder = findJsonObjectWithKey(quote, "now_prc");
            if (priceHolder != null) {
                quote = priceHolder;
            }
            // Copying through toString leaves the reply untouched while the keys stck_prpr,
            // prdy_ctrt, acml_vol, stck_hgpr and stck_lwpr are added beside the original fields; a
            // missing high or low price becomes 0.
            return new JSONObject(quote.toString()).put("stck_prpr", optAbsLong(quote, "now_prc")).put("prdy_ctrt", optDouble(quote, "up_dwn_r_p2")).put("acml_vol", optAbsLong(quote, "acml_vlm")).put("stck_hgpr", optAbsLong(quote, "tdy_hgpr", "hgpr", "high_prc", "high")).put("stck_lwpr", optAbsLong(quote, "tdy_lwpr", "lwpr", "low_prc", "low"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the count field of the pending-order lookup for the given date, through a
     * RequestSender built with 2, where the other callers here pass 0 and 1.
     */
    @Override
    public final int getUnexecutedCount(AccountConfig accountConfig, LocalDate date) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        requireRealAccount(accountConfig);
        return OverrideResponseHandler.fetchPendingOrders(new RequestSender(this, accountConfig, 2), date).count;
    }

    @Override
    public final List fetchUnexecutedOrders(AccountConfig accountConfig, String date) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (!supportsCancel(accountConfig)) {
            cs.v("KB 실전계좌가 아닙니다.");
            return null;
        }
        // date must be in yyyyMMdd form; any other form makes LocalDate.parse throw
        // DateTimeParseException.
        LocalDate orderDate = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
        // Only today in Asia/Seoul is queried; any other date returns an empty list without a
        // request.
        if (!orderDate.equals(LocalDate.now(ZoneId.of("Asia/Seoul")))) {
            return Collections.emptyList();
        }
        OverrideResponseHandler orders = OverrideResponseHandler.fetchPendingOrders(new RequestSender(this, accountConfig, 0), orderDate);
        ArrayList records = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) orders.payload).entrySet()) {
            KbOrderEntry openOrder = (KbOrderEntry) entry.getValue();
            // Entries with an empty side are skipped. The others become records, in the map's
            // insertion order, whose execution carries the order number from the map key, the
            // ticker, the side, the remaining quantity and zero fill figures.
            if (!openOrder.side.isEmpty()) {
                records.add(new BrokerOrderRecord(new BrokerExecution("", (String) entry.getKey(), orderDate.format(DateTimeFormatter.BASIC_ISO_DATE), "", openOrder.ticker, "", "", openOrder.side, 0L, 0L, 0L, openOrder.remainingQuantity, "KB"), openOrder.quantity, 0L, 0L, "", "", false));
            }
        }
        return records;
    }

    public final JSONObject sendRequest(AccountConfig accountConfig, String path, JSONObject body) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        try {
            requireRealAccount(accountConfig);
            long expiresAt;
            // Keeps at least 350 ms between consecutive requests.
            synchronized (this) {
                // Example: a call 100 ms after the previous release sleeps 250 ms. The monitor is
                // held during the sleep, so concurrent callers queue and leave one at a time, each
                // at least 350 ms after the last.
                long waitMillis = (this.lastRequestAt + 350) - System.currentTimeMillis();
                expiresAt = 0L;
                if (waitMillis > 0) {
                    Thread.sleep(waitMillis);
                }
                // The timestamp is taken after the sleep, so the next gap is measured from the
                // actual release.
                this.lastRequestAt = System.currentTimeMillis();
            }
            HttpURLConnection connection = openPostConnection(accountConfig.baseUrl() + path);
            connection.setRequestProperty("appKey", accountConfig.appKey);
            StringBuilder sb = new StringBuilder("Bearer ");
            String accessToken;
            // The token check and refresh run under the monitor, so concurrent callers don't fetch
            // tokens in parallel; later callers read the entries the first one stored.
            synchronized (this) {
                String fingerprint = buildTokenFingerprint(accountConfig);
                accessToken = this.store.get("kb_access_token");
                String storedExpiry = this.store.get("kb_token_expires_at");
                try {
                    // A missing or unparsable stored expiry leaves expiresAt at 0, which forces a
                    // refresh.
                    expiresAt = Long.parseLong(storedExpiry);
                } catch (Exception e) {
                }
                // Requests a new token when none is cached, it expires within a minute, or the account changed.
                if (accessToken.isEmpty() || expiresAt <= System.currentTimeMillis() + 60000 || !fingerprint.equals(this.store.get("kb_token_fingerprint"))) {
                    HttpURLConnection tokenConnection = openPostConnection(accountConfig.baseUrl() + "/oauth2/token");
                    // The token call uses the same dataHeader/dataBody envelope as data requests
                    // and carries the app key and secret under the client_credentials grant.
                    JSONObject tokenRequest = new JSONObject().put("dataHeader", buildRequestHeader()).put("dataBody", new JSONObject().put("appKey", accountConfig.appKey).put("appSecret", accountConfig.appSecret).put("grantType", "client_credentials"));
                    try (OutputStream outputStream = tokenConnection.getOutputStream()) {
                        outputStream.write(tokenRequest.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    JSONObject tokenResponse = readJsonResponse(tokenConnection);
                    // An error reply from the token endpoint throws before anything is stored, so
                    // the cached entries stay as they were.
                    checkResultCode(tokenResponse);
                    JSONObject tokenBody = tokenResponse.optJSONObject("dataBody");
                    if (tokenBody != null) {
                        tokenResponse = tokenBody;
                    }
                    accessToken = optFirstString(tokenResponse, "access_token", "accessToken");
                    if (accessToken.isEmpty()) {
                        throw new Exception("KB증권 토큰 발급 실패 · App Key와 App Secret을 확인하세요.");
                    }
                    long expiresIn = optAbsLong(tokenResponse, "expires_in", "expiresIn");
                    // Missing lifetimes default to one day.
                    if (expiresIn <= 0) {
                        expiresIn = 86400;
                    }
                    this.store.put("kb_access_token", accessToken);
                    // The expiry is stored as an absolute epoch-millisecond time: the default
                    // lifetime of 86,400 s gives now plus 86,400,000 ms.
                    this.store.put("kb_token_expires_at", String.valueOf((expiresIn * 1000) + System.currentTimeMillis()));
                    this.store.put("kb_token_fingerprint", fingerprint);
                }
            }
            sb.append(accessToken);
            connection.setRequestProperty("Authorization", sb.toString());
            // Each request builds a new dataHeader, so the local address is detected again on
            // every call.
            JSONObject request = new JSONObject().put("dataHeader", buildRequestHeader()).put("dataBody", body);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject response = readJsonResponse(connection);
            // The execution inquiry's no-data reply would otherwise fail checkResultCode because
            // of its processFlag B.
            if (!isEmptyInquiryResponse(path, response)) {
                checkResultCode(response);
            }
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(...), and T is inferred as RuntimeException there, so
        // the compiler neither requires a throws clause nor reports a missing return. The
        // unchecked cast lets the original throwable propagate unchanged.
        throw (T) thrown;
    }
}
