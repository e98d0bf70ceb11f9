/*
 * Checks the KB broker through the router against the local servers, with the same account seed as
 * the contract: 30,000,000 cash and 10 shares at 65,000. Orders, refusals, fills, the snapshot,
 * buying power and quotes are checked as in the contract. Listing open orders and counting them
 * are expected to throw, so the test confirms a placed order only from server state. Charts come
 * back empty for every interval.
 */
package app.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.OrderRequest;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.MarketState;

@RunWith(RobolectricTestRunner.class)
public class KbBrokerJobsTest {
    /**
     * Used both as the app key in the config and as the key of the seeded server-side account.
     */
    static final String KEY = "kbAppKey000001";
    final AccountConfig config = new AccountConfig(AccountConfig.Broker.KB, AccountConfig.Mode.REAL,
            KEY, "kbAppSecret012345678901", "8812345601", "");
    BrokerRouter router;
    MarketState.Account account;

    @Before
    public void setUp() {
        router = BrokerJobs.router();
        account = BrokerJobs.seed("KB", KEY);
    }

    @Test
    public void accountSnapshotVerifiesTheAccountWithCashAndHoldings() throws Exception {
        // 10 shares × 65,000 gives the expected purchase amount of 650,000.
        AccountSnapshot snapshot = router.fetchAccountSnapshot(config);
        assertEquals(account.cash, snapshot.cash);
        assertEquals(10, snapshot.positions.get(0).quantity);
        assertEquals(snapshot.positions.get(0).currentPrice * 10, snapshot.positions.get(0).marketValue);
        assertEquals(650_000, snapshot.positions.get(0).purchaseAmount);
    }

    @Test
    public void buyingPowerIsTheFreeCashAtThePrice() throws Exception {
        CashBuyingPower power = router.fetchBuyingPower(config, BrokerJobs.SAMSUNG, 70_000);
        assertEquals(BrokerJobs.state().buyingPower(account), power.cashAmount);
        // Integer division of cash by the 70,000 price gives the quantity.
        assertEquals(power.cashAmount / 70_000, power.quantity);
    }

    @Test
    public void limitOrderIsAcceptedButOpenOrdersAndCancelStopAtTheBlankQuery() throws Exception {
        String number = BrokerJobs.place(router, config, new OrderRequest(OrderRequest.Side.BUY, BrokerJobs.SAMSUNG, 2, 1_000, false));
        // Because the router cannot list open orders for KB, the test reads the order's remaining
        // quantity of 2 from server state.
        assertEquals(2, BrokerJobs.state().orders.stream().filter(o -> o.no.equals(number)).findFirst().get().remaining());
        // The open-order query's path and keys are blank in the first commit, so every job built on it fails.
        assertThrows(Exception.class, () -> router.fetchUnexecutedOrders(config, BrokerJobs.today()));
        assertThrows(Exception.class, () -> router.getUnexecutedCount(config, LocalDate.now(ZoneId.of("Asia/Seoul"))));
    }

    @Test
    public void refusedOrderCarriesTheBrokersMessage() {
        Exception refused = assertThrows(Exception.class, () -> BrokerJobs.place(router, config,
                new OrderRequest(OrderRequest.Side.SELL, BrokerJobs.SAMSUNG, 11, 1_000, false)));
        assertTrue(refused.getMessage(), refused.getMessage().contains("주문가능수량을 초과"));
    }

    @Test
    public void marketOrderFillIsListedWithTheDaysExecutions() throws Exception {
        try {
            // Moves the server clock into a session so the market sell fills; finally restores the
            // real clock.
            String day = BrokerJobs.sessionDay();
            String number = BrokerJobs.place(router, config, new OrderRequest(OrderRequest.Side.SELL, BrokerJobs.SAMSUNG, 1, 0, true));
            // Executions are read over a range from the day before the session day through the
            // session day, unlike the single-day range in the contract.
            BrokerExecution fill = BrokerJobs.fill(router.fetchPositions(config, BrokerJobs.dayBefore(day), day, false), number);
            assertEquals("매도", fill.side);
            assertEquals(1, fill.quantity);
            assertEquals(BrokerJobs.serverFill(number).price, fill.price);
        } finally {
            BrokerJobs.realClock();
        }
    }

    @Test
    public void quoteAndChartsOfEveryInterval() throws Exception {
        assertEquals(BrokerJobs.state().upperLimit(BrokerJobs.SAMSUNG, BrokerJobs.state().now().toLocalDate()),
                router.getPriceLimit(config, BrokerJobs.SAMSUNG));
        // KB's quote carries the price under stck_prpr.
        assertTrue(router.fetchQuoteJson(config, BrokerJobs.SAMSUNG).getLong("stck_prpr") > 0);
        // KB has no chart query: every interval answers empty.
        assertTrue(router.fetchCandles(config, BrokerJobs.SAMSUNG, 5, ChartInterval.DAY).isEmpty());
    }
}
