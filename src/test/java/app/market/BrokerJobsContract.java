/*
 * Runs the shared broker checks through the router that AvsApplication builds, against local stub
 * servers. Before each test, the account is seeded in MarketState with 30,000,000 cash and 10
 * Samsung shares at 65,000. Results from the router are compared with that server state.
 * Subclasses supply the account config, the key of the server-side account and the quote field to
 * read. Tests that move the server clock restore the real clock in a finally block, so later tests
 * are not affected.
 */
package app.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PriceCandle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubserver.MarketState;

/** The jobs of a broker that keeps open orders and cancels them, through the router as AvsApplication builds it. */
abstract class BrokerJobsContract {
    /**
     * config is sent with each router call; broker and stateKey locate the seeded account in
     * MarketState.
     */
    final AccountConfig config;
    /**
     * quoteField is the key in the broker's quote JSON that must hold a positive price, and each
     * broker uses its own name for it.
     */
    final String broker, stateKey, quoteField;
    BrokerRouter router;
    MarketState.Account account;

    BrokerJobsContract(AccountConfig config, String stateKey, String quoteField) {
        this.config = config;
        this.broker = config.broker.name();
        this.stateKey = stateKey;
        this.quoteField = quoteField;
    }

    /**
     * Runs before every test, so each test starts from the same cash and holdings even when an
     * earlier test placed orders.
     */
    @Before
    public void setUp() {
        router = BrokerJobs.router();
        account = BrokerJobs.seed(broker, stateKey);
    }

    @Test
    public void accountSnapshotVerifiesTheAccountWithCashAndHoldings() throws Exception {
        AccountSnapshot snapshot = router.fetchAccountSnapshot(config);
        assertEquals(account.cash, snapshot.cash);
        assertEquals(10, snapshot.positions.get(0).quantity);
        assertEquals(snapshot.positions.get(0).currentPrice * 10, snapshot.positions.get(0).marketValue);
        // 10 shares × 65,000 average price = 650,000.
        assertEquals(650_000, snapshot.positions.get(0).purchaseAmount);
    }

    @Test
    public void buyingPowerIsTheFreeCashAtThePrice() throws Exception {
        CashBuyingPower power = router.fetchBuyingPower(config, BrokerJobs.SAMSUNG, 70_000);
        assertEquals(BrokerJobs.state().buyingPower(account), power.cashAmount);
        // Quantity is cash divided by price with integer division; 30,000,000 of free cash at
        // 70,000 would give 428.
        assertEquals(power.cashAmount / 70_000, power.quantity);
    }

    @Test
    public void limitOrderStaysOpenUntilCancelled() throws Exception {
        // A limit buy at 1,000 that the test expects to stay unfilled, so it remains open until
        // cancelled.
        String number = BrokerJobs.place(router, config, new OrderRequest(OrderRequest.Side.BUY, BrokerJobs.SAMSUNG, 2, 1_000, false));
        BrokerOrderRecord open = BrokerJobs.open(router.fetchUnexecutedOrders(config, BrokerJobs.today()), number);
        assertEquals(2, open.execution.remainingQuantity);
        assertTrue(router.supportsCancel(config));
        JSONObject cancel = router.cancelOrder(config, open);
        // The cancel answer does not confirm, yet the order must be gone from the next open-order
        // list.
        assertFalse(cancel.getBoolean("cancellationConfirmed"));
        assertNull(BrokerJobs.open(router.fetchUnexecutedOrders(config, BrokerJobs.today()), number));
    }

    @Test
    public void openOrdersAreReadAcrossPages() throws Exception {
        // Places 21 orders straight into server state; the router has to return all of them, which
        // shows it keeps reading past the first page.
        for (int i = 0; i < 21; i++) BrokerJobs.state().place(broker, stateKey, BrokerJobs.SAMSUNG, "BUY", "LIMIT", 1, 1_000, "KRX");
        assertTrue(router.fetchUnexecutedOrders(config, BrokerJobs.today()).size() >= 21);
    }

    @Test
    public void refusedOrderCarriesTheBrokersMessage() {
        // Selling 11 shares with only 10 held must fail, and the broker's own refusal text must
        // reach the exception message.
        Exception refused = assertThrows(Exception.class, () -> BrokerJobs.place(router, config,
                new OrderRequest(OrderRequest.Side.SELL, BrokerJobs.SAMSUNG, 11, 1_000, false)));
        assertTrue(refused.getMessage(), refused.getMessage().contains("주문가능수량을 초과"));
    }

    @Test
    public void marketOrderFillIsListedWithTheDaysExecutions() throws Exception {
        try {
            // Moves the server clock into a session so the market order fills at once.
            String day = BrokerJobs.sessionDay();
            String number = BrokerJobs.place(router, config, new OrderRequest(OrderRequest.Side.SELL, BrokerJobs.SAMSUNG, 1, 0, true));
            BrokerExecution fill = BrokerJobs.fill(router.fetchPositions(config, day, day, false), number);
            assertEquals("매도", fill.side);
            assertEquals(1, fill.quantity);
            // The execution price must match the fill the server recorded for that order number.
            assertEquals(BrokerJobs.serverFill(number).price, fill.price);
        } finally {
            BrokerJobs.realClock();
        }
    }

    @Test
    public void quoteAndChartsOfEveryInterval() throws Exception {
        // The router's price limit must equal the server's upper limit for the server's current
        // day.
        assertEquals(BrokerJobs.state().upperLimit(BrokerJobs.SAMSUNG, BrokerJobs.state().now().toLocalDate()),
                router.getPriceLimit(config, BrokerJobs.SAMSUNG));
        assertTrue(router.fetchQuoteJson(config, BrokerJobs.SAMSUNG).getLong(quoteField) > 0);
        List<PriceCandle> days = router.fetchCandles(config, BrokerJobs.SAMSUNG, 5, ChartInterval.DAY);
        assertEquals(5, days.size());
        // Daily candles come oldest first.
        assertTrue(days.get(0).date.compareTo(days.get(4).date) < 0);
        assertEquals(4, router.fetchCandles(config, BrokerJobs.SAMSUNG, 4, ChartInterval.WEEK).size());
        assertEquals(3, router.fetchCandles(config, BrokerJobs.SAMSUNG, 3, ChartInterval.MONTH).size());
        // Weekly, monthly and (through months) yearly bars read their own arrays.
        assertFalse(router.fetchCandles(config, BrokerJobs.SAMSUNG, 2, ChartInterval.YEAR).isEmpty());
        assertEquals(6, router.fetchCandles(config, BrokerJobs.SAMSUNG, 6, ChartInterval.MINUTE_5).size());
    }
}
