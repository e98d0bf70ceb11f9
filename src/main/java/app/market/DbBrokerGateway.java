/*
 * Adapts the app's broker interface to a securities REST API: each request here is a JSON POST
 * sent through callApi, and each response is turned into the app's snapshot, position, candle,
 * order and execution objects. callApi keeps calls at least 350 ms apart and caches an OAuth
 * bearer token in the SecureStore, keyed by a fingerprint of mode, app key and account. It also
 * throws whenever the response code differs from "00000". Field reads go through the opt*Any
 * helpers, which try several names and default to zero or empty. Tickers go out with a leading
 * "A", which is removed again from replies. Cancellation re-reads the paged open-order list before
 * sending anything.
 */
package app.market;

import android.content.Context;

import com.jalrorio.mobile.AvsApplication;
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

import app.scoring.StockRecord;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state except the last-call time, so one instance can serve concurrent
 * callers; the throttle and token refresh both lock on the instance.
 */
public final class DbBrokerGateway
implements BrokerGateway {
    /**
     * Persistent key/value store holding the cached access token, its expiry in epoch milliseconds
     * and the fingerprint of the account it was issued for.
     */
    public final SecureStore store;
    /**
     * Application context, kept instead of the application object and used only to load sector
     * recommendations.
     */
    public final Context appContext;
    /**
     * Epoch milliseconds when the last API call was let through; read and written only inside
     * synchronized(this) in callApi.
     */
    public long lastCallMillis;

    public DbBrokerGateway(SecureStore store, AvsApplication app) {
        this.store = store;
        this.appContext = app.getApplicationContext();
    }

    /**
     * Makes no network call: it averages the scores of the leading recommendations and uses that
     * average for both snapshot values.
     */
    @Override
    public MarketSnapshot fetchMarketSnapshot(AccountConfig config) throws Exception {
        DbBrokerGateway.requireDbAccount(config);
        List<StockRecord> recommendations = KrxSupport.loadSectorRecommendations(this.appContext);
        // At most 30 records are sampled; with scores 60, 70 and 80 the total is 210 and the
        // average is 70.
        int sampleSize = Math.min(30, recommendations.size());
        double total = 0.0;
        for (int i = 0; i < sampleSize; ++i) {
            total += recommendations.get((int)i).score;
        }
        // An empty recommendation list gives 0.0 rather than dividing by zero.
        double average = sampleSize == 0 ? 0.0 : total / (double)sampleSize;
        return new MarketSnapshot(average, average, System.currentTimeMillis());
    }

    /**
     * Reads the balance endpoint: the "Out" object supplies account totals and the "Out1" array
     * supplies one row per holding.
     */
    @Override
    public AccountSnapshot fetchAccountSnapshot(AccountConfig config) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        DbBrokerGateway.requireDbAccount(config);
        JSONObject response = this.callApi(config, "/api/v1/trading/kr-stock/inquiry/balance", new JSONObject().put("In", new JSONObject()), null);
        JSONObject target = response.optJSONObject("Out");
        // The response is accepted only if "Out" has at least one of the three summary fields;
        // otherwise cs.x is called and null is returned.
        if (target == null || !target.has("TotEvalAmt") && !target.has("DpsastAmt") && !target.has("Dps2")) {
            cs.x("DB \uc794\uace0 \uc751\ub2f5\uc758 \uacc4\uc88c \uc694\uc57d \ud544\ub4dc\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
            return null;
        }
        ArrayList<Position> positions = new ArrayList<>();
        JSONArray rows = response.optJSONArray("Out1");
        if (rows != null) {
            for (int i = 0; i < rows.length(); ++i) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                // BalQty is tried first and BalQty0 second; rows with a zero quantity after abs
                // are sold-out holdings and are skipped.
                long quantity = Math.abs(DbBrokerGateway.optLongAny(row, "BalQty", "BalQty0"));
                if (quantity <= 0L) continue;
                // Price prefers NowPrc and falls back to ExecPrc; amounts are made non-negative,
                // while profit and return rate keep their sign.
                positions.add(new Position(DbBrokerGateway.stripAPrefix(DbBrokerGateway.optStringAny(row, "IsuNo")), DbBrokerGateway.optStringAny(row, "IsuNm"), quantity, Math.abs(DbBrokerGateway.optLongAny(row, "NowPrc", "ExecPrc")), Math.abs(DbBrokerGateway.optLongAny(row, "EvalAmt")), DbBrokerGateway.optLongAny(row, "EvalPnlAmt"), DbBrokerGateway.optDoubleAny(row, "Ernrat")));
            }
        }
        // Deposit prefers DpsastAmt and falls back to Dps2.
        long deposit = Math.abs(DbBrokerGateway.optLongAny(target, "DpsastAmt", "Dps2"));
        long stockEvaluation = Math.abs(DbBrokerGateway.optLongAny(target, "TotEvalAmt"));
        // Total assets are deposit plus stock evaluation: a deposit of 1,000,000 and an evaluation
        // of 2,500,000 give 3,500,000.
        return new AccountSnapshot(deposit, deposit + stockEvaluation, Math.abs(DbBrokerGateway.optLongAny(target, "TotBuyAmt")), stockEvaluation, DbBrokerGateway.optLongAny(target, "TotEvalPnlAmt"), DbBrokerGateway.optDoubleAny(target, "TotErnrat"), System.currentTimeMillis(), positions);
    }

    /**
     * Asks the order-capacity endpoint how much cash and how many shares can be bought at the
     * given reference price.
     */
    @Override
    public CashBuyingPower fetchBuyingPower(AccountConfig config, String ticker, long referencePriceKrw) throws IOException, InterruptedException, NoSuchAlgorithmException, TradingException, JSONException {
        DbBrokerGateway.requireDbAccount(config);
        // Prices are clamped to at least 1, so a zero or negative reference is sent as 1.
        long price = Math.max(1L, referencePriceKrw);
        JSONObject input = new JSONObject().put("BnsTpCode", "2").put("IsuNo", DbBrokerGateway.withAPrefix(ticker)).put("OrdPrc", price);
        JSONObject target = this.callApi(config, "/api/v1/trading/kr-stock/inquiry/able-orderqty", new JSONObject().put("In", input), null).optJSONObject("Out");
        // A reply without "Out" is replaced by an empty object, so the parsing helper always
        // receives a non-null object.
        if (target == null) {
            target = new JSONObject();
        }
        return new CashBuyingPower(OrderSupport.parseRequiredLong("MgnRat100pctOrdAbleAmt", target), OrderSupport.parseRequiredLong("MgnRat100OrdAbleQty", target), price, true);
    }

    /**
     * Delegates the whole order flow to OrderSupport.placeOrderSerialized, passing this gateway
     * and a listener built from the same config and request.
     */
    @Override
    public JSONObject placeOrder(AccountConfig config, OrderRequest request) throws IOException, InterruptedException, NoSuchAlgorithmException, BrokerErrorException, TradingException, MarketDataException, JSONException {
        return OrderSupport.placeOrderSerialized(this, config, request, new CheckBoxClickListener(10, this, config, request));
    }

    /**
     * True only for DB accounts that are real rather than virtual and valid;
     * fetchUnexecutedOrders, and so cancelOrder, depend on it.
     */
    @Override
    public boolean supportsCancel(AccountConfig config) {
        return config.broker == AccountConfig.Broker.DB && !config.isVirtual() && config.isValid();
    }

    /**
     * Returns null for unsupported accounts, for a non-success page, for a duplicate order number
     * and for broken or overlong paging. It returns an empty list when the date is not today's
     * Seoul date.
     */
    @Override
    public List<BrokerOrderRecord> fetchUnexecutedOrders(AccountConfig config, String tradeDateYmd) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (!this.supportsCancel(config)) {
            cs.v("DB \uacc4\uc88c \ud655\uc778 \ud544\uc694");
            return null;
        }
        ArrayList<BrokerOrderRecord> results = new ArrayList<BrokerOrderRecord>();
        // The endpoint is only queried for today in Seoul: a date in yyyyMMdd form for any other
        // day returns an empty list without a call.
        if (!LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE).equals(tradeDateYmd)) {
            return results;
        }
        // [0] continuation key, [1] continuation flag; filled in by callApi from the response headers
        String[] cont = {"", ""};
        // Continuation keys already followed; a key that repeats means the server is looping, and
        // paging stops with null.
        HashSet<String> seenContinuationKeys = new HashSet<String>();
        // Order numbers already collected, so the same order appearing twice across pages rejects
        // the whole result.
        HashSet<String> seenOrderNumbers = new HashSet<String>();
        // At most 50 pages are read. The request body is the same on each page; only the
        // continuation key in cont changes.
        for (int page = 0; page < 50; ++page) {
            JSONObject input = new JSONObject().put("ExecYn", "2").put("BnsTpCode", "0").put("IsuTpCode", "0").put("QryTp", "0").put("TrdMktCode", "1").put("SorTpYn", "0");
            JSONObject response = this.callApi(config, "/api/v1/trading/kr-stock/inquiry/transaction-history", new JSONObject().put("In", input), cont);
            // Besides callApi's own check, the page must carry rsp_cd explicitly equal to "00000",
            // otherwise null is returned.
            if (!"00000".equals(response.getString("rsp_cd"))) {
                cs.x("DB \uc870\ud68c \uc0c1\ud0dc \ubbf8\ud655\uc778");
                return null;
            }
            JSONArray output = response.getJSONArray("Out1");
            for (int i = 0; i < output.length(); ++i) {
                JSONObject row = output.getJSONObject(i);
                String orderNumber = row.getString("OrdNo").trim();
                // Keeps only rows whose OrgOrdNo is zero and whose MgntrnCode, SorTpYn and
                // OrdSplitYn equal "000", "0" and "0".
                if (row.getLong("OrgOrdNo") != 0L || !"000".equals(DbBrokerGateway.optStringAny(row, "MgntrnCode")) || !"0".equals(DbBrokerGateway.optStringAny(row, "SorTpYn")) || !"0".equals(DbBrokerGateway.optStringAny(row, "OrdSplitYn"))) continue;
                // OrdPtnCode "01" and "02" map to two fixed type labels; any other code yields an
                // empty label and the row is skipped.
                String type = switch (DbBrokerGateway.optStringAny(row, "OrdPtnCode")) {
                    case "01" -> "\ub9e4\ub3c4";
                    case "02" -> "\ub9e4\uc218";
                    default -> "";
                };
                if (type.isEmpty()) continue;
                BrokerOrderRecord order = KrxSupport.parseOrder(orderNumber, DbBrokerGateway.stripAPrefix(row.getString("IsuNo")), type, tradeDateYmd, row.getLong("OrdQty"), row.getLong("MrcAbleQty"));
                // The duplicate check runs after parsing, so a repeated order number returns null
                // even though the row was parsed.
                if (!seenOrderNumbers.add(orderNumber)) {
                    cs.x("DB \ubbf8\uccb4\uacb0 \uc8fc\ubb38\ubc88\ud638 \uc911\ubcf5");
                    return null;
                }
                results.add(order);
            }
            // Done when the flag is "N" or both continuation headers are blank
            if (!"N".equalsIgnoreCase(cont[1]) && !(cont[1].codePoints().allMatch(Character::isWhitespace) && cont[0].codePoints().allMatch(Character::isWhitespace))) {
                // Paging continues only when the flag is "Y", the key is non-blank and the key is
                // new. For example, "Y" with K1 and then "Y" with K1 again ends in null.
                if ("Y".equalsIgnoreCase(cont[1]) && !cont[0].codePoints().allMatch(Character::isWhitespace) && seenContinuationKeys.add(cont[0])) continue;
                cs.x("DB \ubbf8\uccb4\uacb0 \ud398\uc774\uc9c0 \ubd88\uc644\uc804");
                return null;
            }
            // Reached when the flag was "N" or both headers were blank, so the list collected so
            // far is complete.
            return results;
        }
        // Fifty pages each asking to continue is treated as failure rather than returning a
        // partial list.
        cs.x("DB \ubbf8\uccb4\uacb0 \ud398\uc774\uc9c0 \ud55c\ub3c4 \ucd08\uacfc");
        return null;
    }

    /**
     * Checks that the order is still open with a remaining quantity, cancels that remaining
     * quantity, and validates the receipt returned by the broker.
     */
    @Override
    public JSONObject cancelOrder(AccountConfig config, BrokerOrderRecord order) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        BrokerExecution execution = order.execution;
        // Requires execution details and an order not already marked cancelled; otherwise cs.v is
        // called and null is returned.
        if (execution == null || order.cancelled) {
            cs.v("DB \uc6d0\uc8fc\ubb38 \ud655\uc778 \ud544\uc694");
            return null;
        }
        // Re-reads today's open orders and needs one with the same order number and execution key
        // and a remaining quantity above zero. Otherwise no cancel is sent.
        if (this.fetchUnexecutedOrders(config, execution.tradeDate).stream().noneMatch(candidate -> Objects.equals(candidate.execution.brokerOrderNumber, execution.brokerOrderNumber) && Objects.equals(candidate.execution.executionKey, execution.executionKey) && candidate.execution.remainingQuantity > 0L)) {
            cs.x("\uc6d0\uc8fc\ubb38 \ub610\ub294 \ubbf8\uccb4\uacb0 \uc794\ub7c9 \ubcc0\uacbd \u00b7 \ucde8\uc18c \ubbf8\uc804\uc1a1");
            return null;
        }
        // brokerOrderNumber must parse as a long; the cancel covers the whole remaining quantity
        // from the stored execution.
        JSONObject input = new JSONObject().put("OrgOrdNo", Long.parseLong(execution.brokerOrderNumber)).put("IsuNo", DbBrokerGateway.withAPrefix(execution.ticker)).put("OrdQty", execution.remainingQuantity);
        JSONObject response = this.callApi(config, "/api/v1/trading/kr-stock/order-cancel", new JSONObject().put("In", input), null);
        JSONObject output = response.getJSONObject("Out");
        // The receipt must be a success with a new positive order number that differs from the
        // original. Its parent order number must equal the original and its short ticker must
        // match, otherwise null is returned.
        if (!("00000".equals(response.getString("rsp_cd")) && output.getLong("OrdNo") > 0L && output.getLong("OrdNo") != Long.parseLong(execution.brokerOrderNumber) && output.getLong("PrntOrdNo") == Long.parseLong(execution.brokerOrderNumber) && execution.ticker.equals(DbBrokerGateway.stripAPrefix(output.getString("ShtnIsuNo"))))) {
            cs.x("DB \ucde8\uc18c \uc811\uc218 \ubd88\uc77c\uce58");
            return null;
        }
        // A matching receipt is reported with cancellationConfirmed set to false.
        return new JSONObject().put("cancellationConfirmed", false);
    }

    /**
     * Returns the "Out" object of the price inquiry, or an empty object when it is absent; checked
     * exceptions pass through sneakyThrow undeclared.
     */
    @Override
    public JSONObject fetchQuoteJson(AccountConfig config, String ticker) {
        try {
            DbBrokerGateway.requireDbAccount(config);
            JSONObject input = new JSONObject().put("InputCondMrktDivCode", "J").put("InputIscd1", DbBrokerGateway.withAPrefix(ticker));
            JSONObject response = this.callApi(config, "/api/v1/quote/kr-stock/inquiry/price", new JSONObject().put("In", input), null);
            JSONObject output = response.optJSONObject("Out");
            return output == null ? new JSONObject() : output;
        }
        catch (Throwable thrown) {
            throw DbBrokerGateway.sneakyThrow(thrown);
        }
    }

    /**
     * Builds a chart request for the interval, then returns up to bars candles in reverse of the
     * response's row order.
     */
    @Override
    public List<PriceCandle> fetchCandles(AccountConfig config, String ticker, int bars, ChartInterval interval) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        DbBrokerGateway.requireDbAccount(config);
        // A null interval falls back to daily candles.
        ChartInterval selectedInterval = interval == null ? ChartInterval.DAY : interval;
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        JSONObject input = new JSONObject().put("InputCondMrktDivCode", "J").put("InputIscd1", ticker);
        String path;
        if (selectedInterval.isIntraday()) {
            // Intraday requests ask for today only, with tick width minuteSpan × 60 (5-minute bars
            // send 300) and a count clamped to 1–500.
            input.put("InputDate1", today.format(DateTimeFormatter.BASIC_ISO_DATE)).put("InputDivXtick", String.valueOf(selectedInterval.minuteSpan * 60)).put("dataCnt", String.valueOf(Math.min(500, Math.max(1, bars))));
            path = "/api/v1/quote/kr-chart/min";
        } else {
            path = selectedInterval == ChartInterval.WEEK ? "/api/v1/quote/kr-chart/week" : (selectedInterval == ChartInterval.MONTH ? "/api/v1/quote/kr-chart/month" : "/api/v1/quote/kr-chart/day");
            // The lookback is in calendar days. 20 daily bars give max(90, 40) = 90, 52 weekly
            // bars give max(180, 520) = 520, and 24 monthly bars give max(365, 840) = 840.
            long calendarDays = selectedInterval == ChartInterval.MONTH ? Math.max(365L, (long)bars * 35L) : (selectedInterval == ChartInterval.WEEK ? Math.max(180L, (long)bars * 10L) : Math.max(90L, (long)bars * 2L));
            input.put("InputDate1", today.minusDays(calendarDays).format(DateTimeFormatter.BASIC_ISO_DATE)).put("InputDate2", today.format(DateTimeFormatter.BASIC_ISO_DATE));
            if (selectedInterval == ChartInterval.DAY) {
                input.put("InputOrgAdjPrc", "1");
            }
            if (selectedInterval == ChartInterval.MONTH) {
                input.put("InputPeriodDivCode", "M");
            }
        }
        JSONArray rows = this.callApi(config, path, new JSONObject().put("In", input), null).optJSONArray("Out");
        ArrayList<PriceCandle> candles = new ArrayList<PriceCandle>();
        if (rows != null) {
            // Walks the first min(max(1, bars), rows) entries backwards: with bars 3 and 10 rows,
            // it reads indices 2, 1 and 0 in that order.
            for (int i = Math.min(Math.max(1, bars), rows.length()) - 1; i >= 0; --i) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String timestamp = DbBrokerGateway.toBasicDate(DbBrokerGateway.optStringAny(row, "Date"));
                if (selectedInterval.isIntraday()) {
                    // Intraday timestamps append the first six digits of Hour to the eight-digit
                    // date, giving 14 digits; a shorter time becomes "000000".
                    String time = DbBrokerGateway.optStringAny(row, "Hour").replaceAll("[^0-9]", "");
                    timestamp = timestamp + (time.length() >= 6 ? time.substring(0, 6) : "000000");
                }
                // Volume prefers AcmlVol and falls back to CntgVol; all prices and volume are made
                // non-negative.
                candles.add(new PriceCandle(timestamp, Math.abs(DbBrokerGateway.optLongAny(row, "Oprc")), Math.abs(DbBrokerGateway.optLongAny(row, "Hprc")), Math.abs(DbBrokerGateway.optLongAny(row, "Lprc")), Math.abs(DbBrokerGateway.optLongAny(row, "Prpr")), Math.abs(DbBrokerGateway.optLongAny(row, "AcmlVol", "CntgVol"))));
            }
        }
        return candles;
    }

    /**
     * Daily candles only, with days used as the bar count.
     */
    @Override
    public List<PriceCandle> fetchChart(AccountConfig config, String ticker, int days) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        return this.fetchCandles(config, ticker, days, ChartInterval.DAY);
    }

    /**
     * Reads one trading-history request for the date range and turns each qualifying row into a
     * BrokerExecution.
     */
    @Override
    public List<BrokerExecution> fetchPositions(AccountConfig config, String startYmd, String endYmd, boolean appKeysOnly) {
        try {
            DbBrokerGateway.requireDbAccount(config);
            // Both dates pass through toBasicDate, so separators are stripped and an unusable
            // value becomes today's Seoul date.
            JSONObject input = new JSONObject().put("QryTp", "0").put("QrySrtDt", DbBrokerGateway.toBasicDate(startYmd)).put("QryEndDt", DbBrokerGateway.toBasicDate(endYmd)).put("SrtNo", 0).put("IsuNo", "");
            JSONObject response = this.callApi(config, "/api/v1/trading/kr-stock/inquiry/trading-history", new JSONObject().put("In", input), null);
            ArrayList<BrokerExecution> trades = new ArrayList<BrokerExecution>();
            JSONArray rows = response.optJSONArray("Out1");
            if (rows != null) {
                for (int i = 0; i < rows.length(); ++i) {
                    JSONObject row = rows.optJSONObject(i);
                    // Only rows whose CancTpNm equals one fixed label are kept.
                    if (row == null || !"\uc815\uc0c1".equals(DbBrokerGateway.optStringAny(row, "CancTpNm"))) continue;
                    String symbol = DbBrokerGateway.stripAPrefix(DbBrokerGateway.optStringAny(row, "IsuNo"));
                    long quantity = Math.abs(DbBrokerGateway.optLongAny(row, "TrdQty"));
                    long price = Math.abs(DbBrokerGateway.optLongAny(row, "TrdUprc"));
                    String typeText = DbBrokerGateway.optStringAny(row, "SmryNm", "TpCodeNm").replace(" ", "");
                    // The symbol must be six characters starting with a digit followed by digits
                    // or capitals, or seven digits. Quantity and price must be positive, and the
                    // type text must contain one of two labels.
                    if (!(symbol.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})") && quantity > 0L && price > 0L && (typeText.contains("\ub9e4\uc218") || typeText.contains("\ub9e4\ub3c4")))) continue;
                    String date = DbBrokerGateway.toBasicDate(DbBrokerGateway.optStringAny(row, "TrdDt"));
                    String time = DbBrokerGateway.optStringAny(row, "TrxTime").replaceAll("[^0-9]", "");
                    time = time.length() >= 6 ? time.substring(0, 6) : "000000";
                    String orderNumber = DbBrokerGateway.optStringAny(row, "TrdNo", "Inouno");
                    // When both labels appear, the second one checked here wins.
                    String type = typeText.contains("\ub9e4\ub3c4") ? "\ub9e4\ub3c4" : "\ub9e4\uc218";
                    long amount = Math.abs(DbBrokerGateway.optLongAny(row, "TrdAmt"));
                    // A missing or zero TrdAmt is rebuilt from quantity × price: 10 shares at
                    // 5,000 give 50,000.
                    if (amount <= 0L) {
                        amount = quantity * price;
                    }
                    // The row index ends the id, so two rows of the same order, date and symbol
                    // still get distinct ids.
                    trades.add(new BrokerExecution("DB-" + date + "-" + orderNumber + "-" + symbol + "-" + i, orderNumber, date, time, symbol, DbBrokerGateway.optStringAny(row, "IsuNm"), "", type, quantity, price, amount, 0L, "DB\uc99d\uad8c"));
                }
            }
            return trades;
        }
        catch (Throwable thrown) {
            throw DbBrokerGateway.sneakyThrow(thrown);
        }
    }

    /**
     * Calls cs.v with a fixed message when the config is null, not a DB account or invalid. The
     * fetch methods other than fetchUnexecutedOrders call it first.
     */
    public static void requireDbAccount(AccountConfig config) {
        if (config == null || config.broker != AccountConfig.Broker.DB || !config.isValid()) {
            cs.v("DB\uc99d\uad8c \uacc4\uc88c \uc124\uc815\uc744 \uba3c\uc800 \uc644\ub8cc\ud558\uc138\uc694.");
        }
    }

    /**
     * Sends one authenticated JSON POST and returns the parsed body. When cont is given, the
     * continuation key is sent, and the reply's cont_key and cont_yn headers are written back into
     * cont[0] and cont[1].
     */
    public JSONObject callApi(AccountConfig config, String path, JSONObject body, String[] cont) throws IOException, InterruptedException, NoSuchAlgorithmException {
        try {
            String token;
            long delayMillis;
            // Keep at least 350 ms between consecutive API calls
            synchronized (this) {
                // With a previous call 100 ms ago, the delay is 250 ms; the sleep happens while
                // holding the lock, so callers queue up.
                delayMillis = 350L - (System.currentTimeMillis() - this.lastCallMillis);
                if (delayMillis > 0L) {
                    Thread.sleep(delayMillis);
                }
                // Stamped after the sleep, so the next caller measures from when this call was
                // released.
                this.lastCallMillis = System.currentTimeMillis();
            }
            HttpURLConnection connection = (HttpURLConnection)new URL(config.baseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Token reading and refreshing share one lock, so only one thread fetches a new token
            // at a time and the others reuse the stored one.
            synchronized (this) {
                String fingerprint = DbBrokerGateway.tokenFingerprint(config);
                token = this.store.get("db_access_token");
                String expiresText = this.store.get("db_token_expires_at");
                long expiresAt = 0L;
                try {
                    expiresAt = Long.parseLong(expiresText);
                }
                catch (Exception ignored) {
                }
                // Refreshes when no token is stored, when it expires within 60 seconds (an
                // unparsable expiry counts as 0), or when it was issued for another account, key
                // or mode.
                if (token.isEmpty() || expiresAt <= System.currentTimeMillis() + 60000L || !fingerprint.equals(this.store.get("db_token_fingerprint"))) {
                    String form = "grant_type=client_credentials&scope=oob&appkey=" + URLEncoder.encode(config.appKey, "UTF-8") + "&appsecretkey=" + URLEncoder.encode(config.appSecret, "UTF-8");
                    HttpURLConnection tokenConnection = (HttpURLConnection)new URL(config.baseUrl() + "/oauth2/token").openConnection();
                    tokenConnection.setRequestMethod("POST");
                    tokenConnection.setConnectTimeout(15000);
                    tokenConnection.setReadTimeout(25000);
                    tokenConnection.setDoOutput(true);
                    tokenConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream output = tokenConnection.getOutputStream()) {
                        output.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                    JSONObject tokenResponse = DbBrokerGateway.readJsonResponse(tokenConnection);
                    // Accepts either access_token or token; an empty result throws with the
                    // server's rsp_msg.
                    token = tokenResponse.optString("access_token", tokenResponse.optString("token", ""));
                    if (token.isEmpty()) {
                        throw new Exception("DB\uc99d\uad8c \ud1a0\ud070 \ubc1c\uae09 \uc2e4\ud328 \u00b7 " + tokenResponse.optString("rsp_msg", "App Key\uc640 Secret\uc744 \ud655\uc778\ud558\uc138\uc694."));
                    }
                    // Lifetime prefers expires_in, then expire_in, then 86,400 seconds, and is
                    // never below 300 seconds; 86,400 stores now plus 86,400,000 ms.
                    long seconds = Math.max(300L, tokenResponse.optLong("expires_in", tokenResponse.optLong("expire_in", 86400L)));
                    this.store.put("db_access_token", token);
                    this.store.put("db_token_expires_at", String.valueOf(System.currentTimeMillis() + seconds * 1000L));
                    this.store.put("db_token_fingerprint", fingerprint);
                }
            }
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // The flag is "Y" only when a non-empty continuation key is being sent.
            connection.setRequestProperty("cont_yn", cont != null && !cont[0].isEmpty() ? "Y" : "N");
            connection.setRequestProperty("cont_key", cont == null ? "" : cont[0]);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (cont != null) {
                // The response code is read first so the headers are available before the body is
                // consumed.
                connection.getResponseCode();
                cont[0] = Objects.toString(connection.getHeaderField("cont_key"), "").trim();
                cont[1] = Objects.toString(connection.getHeaderField("cont_yn"), "").trim();
            }
            JSONObject response = DbBrokerGateway.readJsonResponse(connection);
            // A missing rsp_cd counts as success; any other code throws with rsp_msg.
            String code = response.optString("rsp_cd", "00000");
            if (!"00000".equals(code)) {
                throw new Exception("DB\uc99d\uad8c " + code + " \u00b7 " + response.optString("rsp_msg", "\uc694\uccad\uc774 \uac70\uc808\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
            }
            return response;
        }
        catch (Throwable thrown) {
            throw DbBrokerGateway.sneakyThrow(thrown);
        }
    }

    /**
     * Non-2xx replies are read from the error stream, and the connection is disconnected before
     * parsing.
     */
    public static JSONObject readJsonResponse(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream input = code < 200 || code >= 300 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder body = new StringBuilder();
        if (input != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined without separators, which keeps JSON intact since line breaks
                // are only whitespace there.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
        }
        connection.disconnect();
        // An empty body parses as an empty object; a non-2xx status then throws with the body's
        // rsp_msg.
        JSONObject response = body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
        if (code >= 200 && code < 300) {
            return response;
        }
        throw new Exception("DB\uc99d\uad8c HTTP " + code + " \u00b7 " + response.optString("rsp_msg", "\uc694\uccad \uc2e4\ud328"));
    }

    /**
     * SHA-256 of mode, app key and account number joined by "|". The 32 digest bytes become 64
     * lowercase hex characters, so changing any of the three invalidates the cached token.
     */
    public static String tokenFingerprint(AccountConfig config) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((config.mode.name() + "|" + config.appKey + "|" + config.accountNumber).getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * "005930" becomes "A005930", and a ticker already starting with A is returned unchanged.
     */
    public static String withAPrefix(String ticker) {
        return ticker != null && ticker.startsWith("A") ? ticker : "A" + ticker;
    }

    /**
     * Removes one leading A and leaves other values, including null, as they are.
     */
    public static String stripAPrefix(String ticker) {
        return ticker != null && ticker.startsWith("A") ? ticker.substring(1) : ticker;
    }

    /**
     * Keeps the first eight digits after removing non-digits, so "2024-01-05" style input yields a
     * yyyyMMdd string; fewer than eight digits fall back to today's Seoul date.
     */
    public static String toBasicDate(String dateValue) {
        String digits = dateValue == null ? "" : dateValue.replaceAll("[^0-9]", "");
        return digits.length() >= 8 ? digits.substring(0, 8) : LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Tries each key in order and skips blank or unparsable values. "1,234.6" becomes 1235, and 0
     * is returned when no key works.
     */
    public static long optLongAny(JSONObject object, String ... names) {
        for (String key : names) {
            try {
                String raw = object.optString(key, "").replace(",", "").trim();
                if (raw.isEmpty()) continue;
                return Math.round(Double.parseDouble(raw));
            }
            catch (Exception exception) {
            }
        }
        return 0L;
    }

    /**
     * Same key fallback as optLongAny, but without rounding; returns 0.0 when nothing parses.
     */
    public static double optDoubleAny(JSONObject object, String ... names) {
        for (String key : names) {
            try {
                String raw = object.optString(key, "").replace(",", "").trim();
                if (raw.isEmpty()) continue;
                return Double.parseDouble(raw);
            }
            catch (Exception exception) {
            }
        }
        return 0.0;
    }

    /**
     * Returns the first non-blank trimmed value among the keys, or an empty string.
     */
    public static String optStringAny(JSONObject object, String ... names) {
        for (String key : names) {
            String value = object.optString(key, "").trim();
            if (value.isEmpty()) continue;
            return value;
        }
        return "";
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so T is inferred as an unchecked type and callers can rethrow
        // checked exceptions without declaring them; they write "throw sneakyThrow(...)" so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
