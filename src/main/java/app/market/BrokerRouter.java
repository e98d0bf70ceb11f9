/*
 * Routes every BrokerGateway call to the gateway that matches the account's broker, falling back
 * to the KIS gateway for a null config or an unlisted broker. Each routed call goes through
 * selectGateway, which also records the choice in activeGateway; the config-free methods
 * getRequestDelay, getSupportMessage and getNotice then answer for whichever gateway was selected
 * last, so their result depends on call order. On top of plain delegation it keeps orders and
 * cancels for virtual accounts from reaching a gateway, checks the exchange before sending, builds
 * yearly candles from monthly ones, and resets KIS streaming state under that gateway's lock.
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
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.RealtimeQuote;
import com.jalrorio.mobile.model.TradingDayStatus;
import com.google.android.gms.internal.ads.cs;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrokerRouter implements BrokerGateway {
    /**
     * Each field holds one broker's gateway; they are fixed at construction and only activeGateway
     * changes.
     */
    public final KisBroker defaultGateway;
    public final KiwoomBroker kiwoomGateway;
    public final SessionStore tossGateway;
    public final DbBrokerGateway dbGateway;
    public final LsBrokerGateway lsGateway;
    public final KbBrokerGateway kbGateway;
    /**
     * Written by every selectGateway call and read without locking by the config-free methods;
     * volatile makes the latest choice visible across threads, though two threads routing
     * different brokers can still overwrite each other's choice.
     */
    public volatile BrokerGateway activeGateway;

    public BrokerRouter(KisBroker defaultGateway, KiwoomBroker kiwoomGateway,
                        SessionStore tossGateway, DbBrokerGateway dbGateway,
                        LsBrokerGateway lsGateway, KbBrokerGateway kbGateway) {
        this.defaultGateway = defaultGateway;
        this.kiwoomGateway = kiwoomGateway;
        this.tossGateway = tossGateway;
        this.dbGateway = dbGateway;
        this.lsGateway = lsGateway;
        this.kbGateway = kbGateway;
        // Until the first routed call, the config-free methods answer for the default gateway.
        activeGateway = defaultGateway;
    }

    /** 야간 스트림 상태를 비우고, 남은 종목 스트림이 없으면 중지 상태로 둡니다. */
    public void resetPrimaryState() {
        // The default gateway's lock guards its stream fields, so clearing the night fields and
        // choosing between a full reset and a resubscribe form one step for other threads using
        // the same lock.
        KisBroker gateway = defaultGateway;
        synchronized (gateway.lock) {
            gateway.nightQuoteListener = null;
            gateway.nightFrontCode = "";
            gateway.nightTrId = "";
            if (gateway.stockSubscriptions.isEmpty()) {
                gateway.resetConnection("중지");
            } else {
                gateway.syncSubscriptions();
            }
        }
    }

    /** 종목 스트림 상태를 비우고, 남은 야간 스트림이 없으면 중지 상태로 둡니다. */
    public void resetSecondaryState() {
        KisBroker gateway = defaultGateway;
        synchronized (gateway.lock) {
            gateway.stockSubscriptions.clear();
            gateway.quoteListener = null;
            gateway.stockExchange = "";
            gateway.stockTrId = "";
            // Only the night front code is checked: an empty code means no night stream remains,
            // so the whole connection is reset instead of resubscribed.
            if (gateway.nightFrontCode.isEmpty()) {
                gateway.resetConnection("중지");
            } else {
                gateway.syncSubscriptions();
            }
        }
    }

    @Override
    public JSONObject fetchQuoteJson(AccountConfig config, String ticker) {
        return selectGateway(config).fetchQuoteJson(config, ticker);
    }

    @Override
    public void streamIndexQuote(AccountConfig config,
                                 Consumer<NightMarketSnapshot.Quote> quoteListener) throws Exception {
        selectGateway(config).streamIndexQuote(config, quoteListener);
    }

    @Override
    public List<PriceCandle> fetchCandles(
            AccountConfig config, String ticker, int count, ChartInterval interval) throws
            IOException, InterruptedException, java.security.NoSuchAlgorithmException, JSONException {
        // A null interval means daily candles.
        ChartInterval resolvedInterval = interval == null ? ChartInterval.DAY : interval;
        if (resolvedInterval == ChartInterval.YEAR) {
            // Yearly candles are built from at least 120 months: count 5 asks for max(120, 60) =
            // 120 months, count 15 asks for 180, and a count of zero or below is treated as one
            // year before the floor applies.
            int months = Math.max(120, Math.max(1, count) * 12);
            List<PriceCandle> source = selectGateway(config)
                    .fetchCandles(config, ticker, months, ChartInterval.MONTH);
            // aggregateByYear gets the caller's original count, not the month count.
            return CandleSeries.aggregateByYear(source, count);
        }
        return selectGateway(config).fetchCandles(config, ticker, count, resolvedInterval);
    }

    @Override
    public List<BrokerOrderRecord> fetchPendingOrders(AccountConfig config, String ticker) {
        return selectGateway(config).fetchPendingOrders(config, ticker);
    }

    @Override
    public CashBuyingPower fetchBuyingPower(
            AccountConfig config, String ticker, long orderPrice) throws Exception {
        return selectGateway(config).fetchBuyingPower(config, ticker, orderPrice);
    }

    @Override
    public List<PriceCandle> fetchChart(AccountConfig config, String ticker, int days)
            throws IOException, InterruptedException, java.security.NoSuchAlgorithmException,
            JSONException {
        return selectGateway(config).fetchChart(config, ticker, days);
    }

    @Override
    public List<?> fetchPositions(
            AccountConfig config, String accountNo, String productCode, boolean failurePolicy) {
        return selectGateway(config)
                .fetchPositions(config, accountNo, productCode, failurePolicy);
    }

    @Override
    public long getRequestDelay() {
        // Uses the last selected gateway because there is no config to route on.
        return activeGateway.getRequestDelay();
    }

    @Override
    public MarketSnapshot fetchMarketSnapshot(AccountConfig config) throws Exception {
        return selectGateway(config).fetchMarketSnapshot(config);
    }

    @Override
    public void subscribeExecutions(AccountConfig config, List<String> tickers,
                                    Consumer<RealtimeQuote> listener) throws Exception {
        selectGateway(config).subscribeExecutions(config, tickers, listener);
    }

    @Override
    public NightMarketSnapshot.Quote fetchIndexQuote(AccountConfig config) throws Exception {
        return selectGateway(config).fetchIndexQuote(config);
    }

    @Override
    public JSONObject placeOrder(AccountConfig config, OrderRequest order) throws IOException,
            InterruptedException, NoSuchAlgorithmException, BrokerErrorException,
            TradingException, MarketDataException, JSONException {
        // Virtual accounts skip this whole block, so they never reach selectGateway or a gateway
        // here.
        if (!config.isVirtual()) {
            // A non-empty reason for the current market session stops the order before any gateway
            // is chosen, as a non-retryable BrokerErrorException.
            String blocker = ExchangeRouter.orderBlockReason(
                    config, order.exchange, KoreaMarketSession.current());
            if (!blocker.isEmpty()) {
                throw new BrokerErrorException(blocker, false);
            }
            // A new OrderRequest copies every field except the exchange, which is replaced by the
            // one ExchangeRouter resolves for this account.
            order = new OrderRequest(order.side, order.ticker, order.quantity,
                    order.price, order.marketOrder,
                    ExchangeRouter.resolveExchange(config, order.exchange));
            return selectGateway(config).placeOrder(config, order);
        }
        cs.throwIllegalState("가상투자 주문은 증권사로 전송하지 않습니다.");
        return null;
    }

    @Override
    public MarketSnapshot fetchSnapshot(AccountConfig config, boolean nightMarket)
            throws Exception {
        return selectGateway(config).fetchSnapshot(config, nightMarket);
    }

    @Override
    public String getAccountNote(AccountConfig config, String ticker) {
        return selectGateway(config).getAccountNote(config, ticker);
    }

    @Override
    public NightMarketSnapshot.Quote fetchNightIndexQuote(AccountConfig config) throws Exception {
        return selectGateway(config).fetchNightIndexQuote(config);
    }

    @Override
    public String getSupportMessage() {
        return activeGateway.getSupportMessage();
    }

    @Override
    public String getNotice() {
        return activeGateway.getNotice();
    }

    @Override
    public TradingDayStatus getTradingDayStatus(AccountConfig config, LocalDate date) {
        return selectGateway(config).getTradingDayStatus(config, date);
    }

    @Override
    public boolean supportsAutoConfirm(AccountConfig config) {
        return selectGateway(config).supportsAutoConfirm(config);
    }

    @Override
    public boolean supportsCancel(AccountConfig config) {
        // A virtual account answers false before selectGateway runs, so for it this check leaves
        // activeGateway unchanged.
        return !config.isVirtual() && selectGateway(config).supportsCancel(config);
    }

    @Override
    public JSONObject cancelOrder(AccountConfig config, BrokerOrderRecord order)
            throws IOException, InterruptedException, NoSuchAlgorithmException,
            MarketDataException, KisRateLimitException, JSONException {
        // Virtual accounts never reach a gateway from here.
        if (config.isVirtual()) {
            cs.throwIllegalState("증권사 주문 취소 대상 계좌가 아닙니다.");
            return null;
        }
        BrokerExecution execution = order.execution;
        // An order with no execution, a null number or a number of only whitespace never reaches a
        // gateway either.
        if (execution == null || execution.brokerOrderNumber == null
                || execution.brokerOrderNumber.trim().isEmpty()) {
            cs.v("취소할 증권사 주문번호가 없습니다.");
            return null;
        }
        return selectGateway(config).cancelOrder(config, order);
    }

    @Override
    public AccountSnapshot fetchAccountSnapshot(AccountConfig config)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        return selectGateway(config).fetchAccountSnapshot(config);
    }

    @Override
    public int getUnexecutedCount(AccountConfig config, LocalDate date)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        return selectGateway(config).getUnexecutedCount(config, date);
    }

    @Override
    public List<BrokerOrderRecord> fetchUnexecutedOrders(AccountConfig config, String ticker)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        return selectGateway(config).fetchUnexecutedOrders(config, ticker);
    }

    /**
     * A null config and any broker not listed below use the default KIS gateway; TOSS routes to
     * the SessionStore field.
     */
    public BrokerGateway selectGateway(AccountConfig config) {
        BrokerGateway selected = defaultGateway;
        if (config != null) {
            AccountConfig.Broker broker = config.broker;
            if (broker == AccountConfig.Broker.KIWOOM) {
                selected = kiwoomGateway;
            } else if (broker == AccountConfig.Broker.TOSS) {
                selected = tossGateway;
            } else if (broker == AccountConfig.Broker.DB) {
                selected = dbGateway;
            } else if (broker == AccountConfig.Broker.LS) {
                selected = lsGateway;
            } else if (broker == AccountConfig.Broker.KB) {
                selected = kbGateway;
            }
        }
        // Recording the choice is a side effect of every routed call, including read-only ones
        // such as fetchChart.
        activeGateway = selected;
        return selected;
    }

}
