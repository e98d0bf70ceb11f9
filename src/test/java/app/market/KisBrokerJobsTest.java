/*
 * Exercises the KIS gateway through the router that AvsApplication builds, against the local KIS
 * server and its WebSocket. setUp starts the servers, puts the clock back to real time, and resets
 * the account to 20,000,000 cash and 10 shares of 005930 at 60,000. Tests either move the server
 * clock with setClock or plant gateway fields, then compare router results with values MarketState
 * computes for the same moment. tearDown resets the clock and stops the socket, and socket tests
 * call resetSecondaryState in finally, so no stream or clock offset carries into the next test.
 */
package app.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.MarketFlowAmount;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.RealtimeQuote;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.TradingDayStatus;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.order.recovery.TradingService;
import stubserver.LocalServers;
import stubserver.MarketState;

/** The KIS jobs through the BrokerRouter that AvsApplication builds, against the local KIS replacement. */
@RunWith(RobolectricTestRunner.class)
public class KisBrokerJobsTest {
    /**
     * The server-side account is keyed by the account number and the suffix joined with a dash,
     * which gives 12345678-01.
     */
    final AccountConfig config = new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.REAL,
            "kisAppKey0001", "kisAppSecret0123456789", "12345678", "01");
    BrokerRouter router;
    MarketState state;
    MarketState.Account account;

    @Before
    public void setUp() {
        LocalServers.start();
        state = LocalServers.state();
        // Clears any clock offset a previous test set, so an order placed here is handled at real
        // time.
        state.clockOffsetMillis = 0;
        router = ((AvsApplication) RuntimeEnvironment.getApplication()).repository.broker;
        account = state.account("KIS", "12345678-01");
        synchronized (state) {
            account.cash = 20_000_000L;
            // Clears holdings so the snapshot and fill tests see only 005930, plus whatever shares
            // the test itself adds.
            account.holdings.clear();
            MarketState.Holding holding = new MarketState.Holding();
            holding.qty = 10;
            holding.avgPrice = 60_000;
            account.holdings.put("005930", holding);
        }
    }

    @After
    public void tearDown() {
        state.clockOffsetMillis = 0;
        LocalServers.stopWebSocket();
    }

    @Test
    public void verifyingTheAccountIssuesATokenAndReadsTheBalance() throws Exception {
        AccountSnapshot snapshot = router.fetchAccountSnapshot(config);
        // Verifying the account must leave an access token in the secure store.
        assertFalse(((AvsApplication) RuntimeEnvironment.getApplication()).secureStore.get("kis_access_token").isEmpty());
        assertEquals(20_000_000L, snapshot.cash);
        assertEquals(1, snapshot.positions.size());
        assertEquals(10, snapshot.positions.get(0).quantity);
        // 10 shares × 60,000 = 600,000.
        assertEquals(600_000L, snapshot.positions.get(0).purchaseAmount);
        assertEquals(snapshot.positions.get(0).currentPrice * 10, snapshot.positions.get(0).marketValue);
    }

    @Test
    public void balanceFollowsThePagesOfHoldings() throws Exception {
        synchronized (state) {
            int n = 0;
            for (String code : state.instruments.keySet()) {
                // n is tested before it increments, so 25 instruments are added before the loop
                // breaks on the 26th.
                if (n++ == 25) break;
                MarketState.Holding h = new MarketState.Holding();
                h.qty = 1;
                h.avgPrice = 1_000;
                account.holdings.put(code, h);
            }
        }
        AccountSnapshot snapshot = router.fetchAccountSnapshot(config);
        assertEquals(25, snapshot.positions.size());
        // The evaluation total equals the sum of all position values only if every page of
        // holdings was read.
        assertEquals(snapshot.positions.stream().mapToLong(p -> p.marketValue).sum(), snapshot.evaluationAmount);
    }

    @Test
    public void buyingPowerIsTheUnreservedCash() throws Exception {
        CashBuyingPower power = router.fetchBuyingPower(config, "005930", 50_000);
        assertEquals(20_000_000L, power.cashAmount);
        // 20,000,000 / 50,000 = 400 shares.
        assertEquals(400, power.quantity);
    }

    @Test
    public void placedLimitOrderReservesCashAndCancelRemovesIt() throws Exception {
        JSONObject result = router.placeOrder(config, new OrderRequest(OrderRequest.Side.BUY, "005930", 5, 10_000, false));
        String number = result.getJSONObject("output").getString("ODNO");
        // A limit buy of 5 × 10,000 reserves 50,000, leaving 19,950,000.
        assertEquals(19_950_000L, state.buyingPower(account));

        String day = state.now().toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        BrokerOrderRecord open = null;
        // Keeps the last record whose broker order number matches the placed order.
        for (BrokerOrderRecord r : router.fetchPendingOrders(config, day)) if (r.execution.brokerOrderNumber.equals(number)) open = r;
        assertNotNull(open);
        assertEquals(5, open.execution.remainingQuantity);

        JSONObject cancel = router.cancelOrder(config, open);
        // The cancel receives its own order number, different from that of the order it cancels.
        assertFalse(cancel.getJSONObject("output").getString("ODNO").equals(number));
        assertEquals(20_000_000L, state.buyingPower(account));
        // After the cancel, the order may still be listed, but only with nothing left to fill.
        for (BrokerOrderRecord r : router.fetchPendingOrders(config, day)) {
            if (r.execution.brokerOrderNumber.equals(number)) assertEquals(0, r.execution.remainingQuantity);
        }
    }

    @Test
    public void sellingMoreThanHeldIsRefusedByTheBroker() {
        // The AssertionError is an Error, not an Exception, so the catch below does not swallow it
        // and an accepted order fails the test.
        try {
            router.placeOrder(config, new OrderRequest(OrderRequest.Side.SELL, "005930", 11, 0, true));
            throw new AssertionError("order accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("주문가능수량"));
        }
    }

    @Test
    public void marketOrderInSessionFillsAndShowsAsExecution() throws Exception {
        // 10:30 falls inside the session, so the market buy fills at once.
        state.setClock(state.sessionTime(LocalTime.of(10, 30)));
        String day = state.now().toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        router.placeOrder(config, new OrderRequest(OrderRequest.Side.BUY, "000660", 3, 0, true));
        List<?> fills = router.fetchPositions(config, day, day, false);
        // The new fill is taken to be the last execution listed for the day.
        BrokerExecution fill = (BrokerExecution) fills.get(fills.size() - 1);
        assertEquals("000660", fill.ticker);
        assertEquals("매수", fill.side);
        assertEquals(3, fill.quantity);
        assertEquals(state.fills.get(state.fills.size() - 1).price, fill.price);
        // Holdings were cleared in setUp, so all 3 shares of 000660 come from this fill.
        assertEquals(3, account.holdings.get("000660").qty);
    }

    @Test
    public void quoteAndDailyAndMinuteBarsComeFromTheStatePath() throws Exception {
        // 16:00 is after the close, so quotes and bars stand at that session's last prices.
        state.setClock(state.sessionTime(LocalTime.of(16, 0)));
        JSONObject quote = router.fetchQuoteJson(config, "005930");
        assertEquals(state.price("005930"), quote.getLong("stck_prpr"));
        assertEquals(state.upperLimit("005930", state.now().toLocalDate()), router.getPriceLimit(config, "005930"));

        List<PriceCandle> days = router.fetchCandles(config, "005930", 20, ChartInterval.DAY);
        assertEquals(20, days.size());
        PriceCandle last = days.get(days.size() - 1);
        LocalDate lastDay = LocalDate.parse(last.date, DateTimeFormatter.BASIC_ISO_DATE);
        assertTrue(state.isTradingDay(lastDay));
        assertTrue(last.low <= last.close && last.close <= last.high);

        List<PriceCandle> minutes = router.fetchCandles(config, "005930", 10, ChartInterval.MINUTE_1);
        assertEquals(10, minutes.size());
        PriceCandle m = minutes.get(minutes.size() - 1);
        // A minute bar's date is yyyyMMdd followed by HHmmss. It is split after eight characters
        // and read in Seoul time, and the bar's close must equal the state's price at that moment.
        ZonedDateTime at = LocalDate.parse(m.date.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE)
                .atTime(LocalTime.parse(m.date.substring(8), DateTimeFormatter.ofPattern("HHmmss"))).atZone(MarketState.SEOUL);
        assertEquals(state.priceAt("005930", at), m.close);
    }

    @Test
    public void marketSnapshotCarriesIndexLevelsAndInvestorFlows() throws Exception {
        state.setClock(state.sessionTime(LocalTime.of(16, 0)));
        MarketSnapshot snapshot = router.fetchSnapshot(config, true);
        // Index levels may differ from the state's values by up to 0.05.
        assertEquals(state.indexAt("KOSPI", state.now()), snapshot.kospiValue, 0.05);
        assertEquals(state.indexAt("KOSDAQ", state.now()), snapshot.kosdaqValue, 0.05);
        assertTrue(snapshot.kospiFlowAvailable);
        // The servers stand after the last session's close, so the intraday and the daily answers carry that session's flows.
        long[] flows = state.flows("KOSPI", state.now());
        // The state's second flow value is converted from million won before it is compared with
        // the foreign net buy.
        assertEquals(MarketFlowAmount.fromKisMillionWon(flows[1]), snapshot.kospiForeignNetBuy);
    }

    @Test
    public void tradingDayCheckAsksTheBrokerCalendar() {
        // The first date must be reported closed, with the answer sourced from the broker calendar
        // query, and the day before it must be reported open.
        TradingDayStatus christmas = router.getTradingDayStatus(config, LocalDate.of(2026, 12, 25));
        assertFalse(christmas.open);
        assertEquals("KIS_CTCA0903R", christmas.source);
        assertTrue(router.getTradingDayStatus(config, LocalDate.of(2026, 12, 24)).open);
    }

    @Test
    public void realtimeStockQuotesArriveOverTheSocket() throws Exception {
        // Starts the stream server and sets the clock to 11:00 inside the session, so quotes keep
        // moving. The active account and a watched ticker give pollRealtime something to
        // subscribe.
        LocalServers.startWebSocket();
        state.setClock(state.sessionTime(LocalTime.of(11, 0)));
        TradingService service = ((AvsApplication) RuntimeEnvironment.getApplication()).repository;
        service.activeAccount = config;
        service.database.upsertWatchlistEntry(new ScanResult("005930", "삼성전자", 0, 0, 0, 0, 0, 0, "관심", ""));
        // The request delay starts at 0, and after streaming begins it must stay under 10,000.
        assertEquals(0, router.getRequestDelay());
        service.pollRealtime();
        try {
            RealtimeQuote quote = awaitQuote(service, "005930");
            assertNotNull(router.getNotice(), quote);
            assertTrue(router.getRequestDelay() < 10_000);
            assertEquals("연결됨", router.getSupportMessage());
            long low = state.priceAt("005930", state.now().minusSeconds(20)), high = state.priceAt("005930", state.now());
            // The streamed price must lie within 200 of the state's prices over the last 20
            // seconds.
            assertTrue(quote.price >= Math.min(low, high) - 200 && quote.price <= Math.max(low, high) + 200);
            // Watching a second ticker and polling again must add it to the running stream.
            service.database.upsertWatchlistEntry(new ScanResult("000660", "SK하이닉스", 0, 0, 0, 0, 0, 0, "관심", ""));
            service.pollRealtime();
            assertNotNull("a stock watched after the stream started", awaitQuote(service, "000660"));
        } finally {
            // Runs even if an assertion fails, so the stream is stopped, which the support message
            // then shows.
            router.resetSecondaryState();
        }
        assertEquals("중지", router.getSupportMessage());
    }

    /**
     * Polls the quote map every 100 ms for up to 150 tries, about 15 seconds, and returns null if
     * the ticker never appears, so the caller's assertNotNull reports the miss.
     */
    private static RealtimeQuote awaitQuote(TradingService service, String ticker) throws InterruptedException {
        for (int i = 0; i < 150 && !service.quotes.containsKey(ticker); i++) Thread.sleep(100);
        return service.quotes.get(ticker);
    }

    @Test
    public void rejectedApprovalKeyIsDroppedAndTheSocketWaitsToReconnect() throws Exception {
        LocalServers.startWebSocket();
        KisBroker kis = router.defaultGateway;
        // Plants a rejected approval key with a matching fingerprint and an expiry one minute
        // ahead, so the gateway reuses it instead of requesting a new one.
        kis.cachedApprovalKey = "expired-approval-key";
        kis.approvalFingerprint = KisBroker.tokenFingerprint(config, config.baseUrl());
        kis.tokenExpiresAtMillis = System.currentTimeMillis() + 60_000;
        router.subscribeExecutions(config, List.of("005930"), quote -> { });
        try {
            // Waits up to about 10 seconds for the gateway to enter the waiting-to-reconnect
            // state.
            for (int i = 0; i < 100 && !"재연결 대기".equals(kis.connectionState); i++) Thread.sleep(100);
            assertEquals("재연결 대기", router.getSupportMessage());
            assertTrue(router.getNotice(), router.getNotice().startsWith("OPSP0011"));
            // The rejected key must be cleared, so the next connection has to request a fresh one.
            assertEquals("", kis.cachedApprovalKey);
        } finally {
            router.resetSecondaryState();
        }
    }

    @Test
    public void liveFuturesQuoteUsesTheFrontContract() throws Exception {
        NightMarketSnapshot.Quote quote = router.fetchIndexQuote(config);
        assertTrue(quote.error, quote.error.isEmpty());
        // The futures value may differ from the state's front-contract value by up to 1.0.
        assertEquals(state.futuresAt(state.now()), quote.value, 1.0);
        NightMarketSnapshot.Quote close = router.fetchNightIndexQuote(config);
        assertTrue(close.error, close.error.isEmpty() && close.value > 0);
    }
}
