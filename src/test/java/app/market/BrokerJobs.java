package app.market;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.OrderRequest;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.LocalServers;
import stubserver.MarketState;

/** The router the app builds, against the local replacement servers, plus seeding of the shared state. */
final class BrokerJobs {
    static final String SAMSUNG = "005930";

    private BrokerJobs() {}

    static BrokerRouter router() {
        LocalServers.start();
        return ((AvsApplication) RuntimeEnvironment.getApplication()).repository.broker;
    }

    static MarketState state() { return LocalServers.state(); }

    static String today() { return LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE); }

    /** Gives the server-side account cash and 10 shares of Samsung bought at 65,000. */
    static MarketState.Account seed(String broker, String accountKey) {
        MarketState.Account account = state().account(broker, accountKey);
        synchronized (state()) {
            account.cash = 30_000_000L;
            MarketState.Holding holding = new MarketState.Holding();
            holding.qty = 10;
            holding.avgPrice = 65_000;
            account.holdings.put(SAMSUNG, holding);
        }
        return account;
    }

    /**
     * Sends an order the way the router does after its session check (which reads the real clock), so the
     * order code runs at any hour; returns the broker order number.
     */
    static String place(BrokerRouter router, AccountConfig config, OrderRequest order) throws Exception {
        JSONObject result = router.selectGateway(config).placeOrder(config, order);
        return result.getJSONObject("output").getString("ODNO");
    }

    static BrokerOrderRecord open(List<BrokerOrderRecord> orders, String orderNumber) {
        for (BrokerOrderRecord record : orders) if (record.execution.brokerOrderNumber.equals(orderNumber)) return record;
        return null;
    }

    static BrokerExecution fill(List<?> executions, String orderNumber) {
        for (Object item : executions) {
            BrokerExecution execution = (BrokerExecution) item;
            if (execution.brokerOrderNumber.equals(orderNumber)) return execution;
        }
        return null;
    }

    static MarketState.Fill serverFill(String orderNumber) {
        synchronized (state()) {
            for (MarketState.Fill fill : state().fills) if (fill.order.no.equals(orderNumber)) return fill;
        }
        return null;
    }

    /** Moves the servers' clock to 10:00 of the last trading day before today; returns that day as yyyyMMdd. */
    static String sessionDay() {
        MarketState s = state();
        ZonedDateTime now = ZonedDateTime.now(MarketState.SEOUL);
        LocalDate day = s.lastTradingDay(now.toLocalDate().minusDays(1));
        s.clockOffsetMillis = java.time.Duration.between(now, day.atTime(10, 0).atZone(MarketState.SEOUL)).toMillis();
        return day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static String dayBefore(String day) {
        return LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static void realClock() { state().clockOffsetMillis = 0; }
}
