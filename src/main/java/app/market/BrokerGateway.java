/*
 * Defines the per-broker contract the app calls for quotes, charts, account data, buying power and
 * order placement or cancellation. Optional features come as defaults: index quotes report an
 * unavailable quote, candles fall back to daily charts, snapshots ignore the night flag, and the
 * pending-order, execution-stream and unexecuted-count calls throw UnsupportedOperationException.
 * Implementations override only what their broker offers, while the abstract methods must be
 * provided by each one.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.RealtimeQuote;
import com.jalrorio.mobile.model.TradingDayStatus;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public interface BrokerGateway {
    /**
     * Defaults to no delay; BrokerRouter reports the value of the gateway it selected last.
     */
    default long getRequestDelay() {
        return 0L;
    }

    JSONObject fetchQuoteJson(AccountConfig config, String ticker);

    MarketSnapshot fetchMarketSnapshot(AccountConfig config) throws Exception;

    /** 기본 구현은 시세 없음 상태를 한 번 전달합니다. */
    default void streamIndexQuote(AccountConfig config,
                                  Consumer<NightMarketSnapshot.Quote> quoteListener) throws Exception {
        // The listener is called exactly once with an unavailable quote, and nothing keeps
        // streaming afterwards.
        quoteListener.accept(NightMarketSnapshot.Quote.unavailable("kospi200", "코스피200 선물",
                "지원 증권사 시세 없음"));
    }

    default NightMarketSnapshot.Quote fetchIndexQuote(AccountConfig config) throws Exception {
        return NightMarketSnapshot.Quote.unavailable("kospi200", "코스피200 선물",
                "지원 증권사 종가 없음");
    }

    default NightMarketSnapshot.Quote fetchNightIndexQuote(AccountConfig config) throws Exception {
        return NightMarketSnapshot.Quote.unavailable("kospi200", "코스피200 선물",
                "지원 증권사 시세 없음");
    }

    default MarketSnapshot fetchSnapshot(AccountConfig config, boolean nightSession)
            throws Exception {
        return fetchMarketSnapshot(config);
    }

    /** 증권사별 상한가 필드를 시세 응답에서 읽습니다. */
    default long getPriceLimit(AccountConfig config, String ticker)
            throws TradingException, JSONException {
        // The quote is fetched first, then read with the field name that matches the broker: KB,
        // LS and DB each have their own, and every other broker, KIS included, uses stck_mxpr.
        JSONObject quote = fetchQuoteJson(config, ticker);
        AccountConfig.Broker broker = config.broker;
        String field = broker == AccountConfig.Broker.KB ? "ulmt_prc"
                : broker == AccountConfig.Broker.LS ? "uplmtprice"
                : broker == AccountConfig.Broker.DB ? "Mxpr" : "stck_mxpr";
        // A missing, null or non-integer field becomes a TradingException from parseRequiredLong
        // instead of a default value.
        return OrderSupport.parseRequiredLong(field, quote);
    }

    default String getAccountNote(AccountConfig config, String ticker) {
        return "";
    }

    default String getSupportMessage() {
        return "지원 안 함";
    }

    default String getNotice() {
        return "";
    }

    /**
     * With no broker lookup, the status comes from the local calendar alone.
     */
    default TradingDayStatus getTradingDayStatus(AccountConfig config, LocalDate date) {
        return KoreaTradingCalendar.localStatus(date);
    }

    /**
     * Defaults to false; by default fetchPendingOrders also throws, so the two defaults agree.
     */
    default boolean supportsAutoConfirm(AccountConfig config) {
        return false;
    }

    default List<BrokerOrderRecord> fetchPendingOrders(AccountConfig config, String ticker) {
        throw new UnsupportedOperationException("이 증권사는 미확정 주문 자동 확인을 지원하지 않습니다.");
    }

    default void subscribeExecutions(AccountConfig config, List<String> tickers, Consumer<RealtimeQuote> listener) throws Exception {
        throw new UnsupportedOperationException("실시간 체결 시세를 지원하지 않는 증권사입니다.");
    }

    default int getUnexecutedCount(AccountConfig config, LocalDate date)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        throw new UnsupportedOperationException("이 증권사의 미체결 전용 조회는 지원하지 않습니다.");
    }

    /**
     * By default unexecuted orders are the pending orders, so a gateway that overrides neither
     * method throws UnsupportedOperationException here.
     */
    default List<BrokerOrderRecord> fetchUnexecutedOrders(AccountConfig config, String ticker)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        return fetchPendingOrders(config, ticker);
    }

    AccountSnapshot fetchAccountSnapshot(AccountConfig config)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException;

    List<PriceCandle> fetchChart(AccountConfig config, String ticker, int days)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException;

    /** 기본 구현은 주기와 관계없이 일봉 조회로 넘깁니다. */
    default List<PriceCandle> fetchCandles(
            AccountConfig config, String ticker, int count, ChartInterval interval)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        return fetchChart(config, ticker, count);
    }

    /**
     * The element type is left open and is set by each gateway.
     */
    List<?> fetchPositions(AccountConfig config, String accountNo, String productCode, boolean failurePolicy);

    CashBuyingPower fetchBuyingPower(AccountConfig config, String ticker, long orderPrice)
            throws Exception;

    /**
     * Broker rejections and failed buying-power checks reach the caller as distinct checked types,
     * BrokerErrorException and TradingException.
     */
    JSONObject placeOrder(AccountConfig config, OrderRequest order)
            throws IOException, InterruptedException, NoSuchAlgorithmException,
            BrokerErrorException, TradingException, MarketDataException, JSONException;

    /**
     * Unlike the other capability checks, this one has no default, so every gateway must decide.
     */
    boolean supportsCancel(AccountConfig config);

    JSONObject cancelOrder(AccountConfig config, BrokerOrderRecord order)
            throws IOException, InterruptedException, NoSuchAlgorithmException,
            MarketDataException, KisRateLimitException, JSONException;
}
