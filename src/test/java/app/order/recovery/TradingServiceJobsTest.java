/*
 * Drives the trading core through the TradingService that AvsApplication builds, against the local
 * stub servers. Every test starts from a freshly initialized virtual account with 10,000,000 cash.
 * It then walks one job: scanning and ranking, cohorts, watchlist, planning, preparation, the
 * trading cycle, order audit and recovery, fills, realized trades, cleanup, diagnostics and
 * charts. Session-dependent tests pin the market clock with the MorningSession shadow, which reads
 * the static sessionTime, and use TradingToday to make the pinned day a trading day. tearDown
 * restores both the stub clock and sessionTime, since both outlive a single test.
 */
package app.order.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.database.Cursor;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.AutoTradeCycleResult;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OperationResult;
import com.jalrorio.mobile.model.OrderOutcome;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.PositionHorizon;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.ScanResult;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import app.alarm.ScheduleGuard;
import app.json.TradeUtils;
import com.jalrorio.mobile.service.AutoTradeService;
import stubserver.LocalServers;

/** The trading core's jobs, through TradingService as AvsApplication builds it, on the virtual account. */
@RunWith(RobolectricTestRunner.class)
public class TradingServiceJobsTest {
    /**
     * The one instrument every order and plan in these tests uses.
     */
    private static final String TICKER = "005930";
    private TradingService service;

    @Before
    public void setUp() {
        LocalServers.start();
        // sessionTime is static, so a value left by an earlier test is reset before the service
        // runs.
        sessionTime = LocalTime.of(10, 0);
        service = ((AvsApplication) RuntimeEnvironment.getApplication()).repository;
        // The config must be saved before initializeAccount, which seeds the virtual ledger for
        // that account.
        service.saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.VIRTUAL, "", "", "", "01"));
        service.initializeAccount(10_000_000L);
    }

    @After
    public void tearDown() {
        // A shifted stub clock or session time would otherwise leak into later tests, including
        // the UI tests that reuse these shadows.
        LocalServers.state().clockOffsetMillis = 0;
        sessionTime = LocalTime.of(10, 0);
    }

    /**
     * Sends a quantity-only order with price 0 and the true flag, which test 330 shows is audited
     * as MARKET-KRX; the supplier always answers true.
     */
    private OrderOutcome order(OrderRequest.Side side, long quantity) throws Exception {
        return service.submitOrder(new OrderRequest(side, TICKER, quantity, 0L, true), "수동", "", "", () -> true);
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no row.
     */
    private long count(String sql, String... args) {
        try (Cursor c = service.database.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    @Test
    public void recommendationAnalysisRanksListingsWithTechnicalsAndSectors() throws Exception {
        List<?> results = (List<?>) service.loadFundamentals();
        assertFalse(results.isEmpty());
        ScanResult first = (ScanResult) results.get(0);
        // Each ranked result must carry the sector the stub assigns to its ticker.
        for (Object r : results) assertEquals(LocalServers.state().instruments.get(((ScanResult) r).ticker).sector, ((ScanResult) r).sector);
        // More than one distinct sector proves the sector table was applied, not a single default.
        assertTrue(results.stream().map(r -> ((ScanResult) r).sector).distinct().count() > 1);
        // The full scan is persisted, one stored row per result.
        assertEquals(results.size(), service.database.loadScanResults().size());
        assertNotNull(service.dataSource.technicalSnapshot(first.ticker));
        // At least 40 listings fed the sync, according to the stored source count.
        assertTrue(Long.parseLong(service.database.getAppState("sync_source_count")) >= 40);
        // The stored recovery count must equal the length of the JSON queue it describes.
        assertEquals(new JSONArray(service.database.getAppState("candidate_recovery_queue")).length(),
                Integer.parseInt(service.database.getAppState("candidate_recovery_count")));
    }

    @Test
    @Config(shadows = TradingToday.class, instrumentedPackages = "com.jalrorio.mobile.model")
    public void recommendationCohortRecordsTheScanOnTradingDays() throws Exception {
        // With TradingToday active, the scan run today is written to the cohort table, one row per
        // result.
        @SuppressWarnings("unchecked") List<ScanResult> results = (List<ScanResult>) service.loadFundamentals();
        assertEquals(results.size(), count("SELECT COUNT(*) FROM recommendation_cohort"));
        // A fixed holiday date at 10:00 Seoul time is not today, so the shadow falls back to the
        // real calendar for it.
        long holiday = LocalDate.of(2026, 2, 17).atTime(10, 0).atZone(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli();
        RecommendationCohortStore.writeCohort(service.database.getWritableDatabase(), results, new ArrayList<>(), holiday, null);
        // A cohort write on a non-trading day stores no rows for that day.
        assertEquals(0, count("SELECT COUNT(*) FROM recommendation_cohort WHERE day='2026-02-17'"));
    }

    @Test
    public void watchlistAddsAndRemovesTickers() {
        ScanResult watched = new ScanResult(TICKER, "삼성전자", 71000, 1.2, 1000, 71_000_000, 400_000_000_000_000L, 72000, 70000, 0, "관심", "", "반도체", "KOSPI");
        service.database.upsertWatchlistEntry(watched);
        assertTrue(service.database.isWatchlisted(TICKER));
        // saveWatchlist runs before getWatchlistResults reads the list.
        service.saveWatchlist();
        assertEquals(1, service.getWatchlistResults().size());
        // unwatch alone must empty the results.
        service.unwatch(TICKER);
        assertTrue(service.getWatchlistResults().isEmpty());
    }

    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void planningBuildsTargetsOrdersAndRebalanceIntentsForOnePlan() throws Exception {
        // The plan is built from the scan, so fundamentals are loaded first.
        service.loadFundamentals();
        OperationResult plan = service.decide(OperationMode.AI, PositionHorizon.MID, true, true, true, false, false);
        assertFalse(plan.targets.isEmpty());
        assertTrue(plan.orders.stream().anyMatch(OrderPlanItem::executable));
        // The plan is stored as actionable, not reference-only, which matches the executable items
        // asserted above.
        assertEquals("false", service.database.getAppState("plan_reference_only"));
        assertEquals(plan.orders.size(), service.database.loadOrderPlanItems().size());
        assertEquals(plan.revision, service.database.getAppState("plan_version"));
        // Rebalance intents are keyed by the plan id of the first order as their batch id.
        long intents = count("SELECT COUNT(*) FROM rebalance_intent WHERE batch_id=?", plan.orders.get(0).planId);
        assertTrue(intents > 0);
        // That same batch is recorded as the active rebalance batch.
        assertEquals(plan.orders.get(0).planId, service.database.getAppState("rebalance_active_batch"));
    }

    @Test
    @Config(shadows = MorningSession.class, instrumentedPackages = "com.jalrorio.mobile.model")
    public void preparationRunsEveryStageAndStampsReadiness() throws Exception {
        // Sets the clock to 07:00, before the session opens, when preparation runs.
        sessionTime = LocalTime.of(7, 0);
        OperationResult result = service.runAutoPreparation("operation_preparation", true, () -> true, false);
        assertNotNull(result);
        assertEquals("완료", service.database.getAppState("operation_preparation_stage"));
        // Readiness is stamped with the current context key; isAutoTradePrepared then depends on
        // that stamp.
        assertEquals(service.contextKey(), service.database.getAppState("preparation_ready_context"));
        assertTrue(service.isAutoTradePrepared());
    }

    @Test
    @Config(shadows = {MorningSession.class, TradingToday.class}, instrumentedPackages = "com.jalrorio.mobile.model")
    public void cycleSendsDuePlanItemsWhenTheSessionIsOpen() throws Exception {
        // A paper account sends orders to the stub broker, so its order list counts what the cycle
        // submits.
        service.saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.PAPER, "PSapp-key-0001", "secret-0123456789abcdef", "50123456", "01"));
        service.saveOperationMode(OperationMode.AI, PositionHorizon.MID);
        service.setAutoTradeEnabled(true);
        ArrayList<OrderPlanItem> plan = new ArrayList<>();
        // One waiting buy item: 2 shares at 92,000, for 184,000 in total.
        plan.add(new OrderPlanItem("I1", "PLAN-T", 1, TICKER, "삼성전자", "매수", "신규매수", "1차", "", 0.1, 2, 92000, 184000, "대기", "", "test", "AI_BUY_STAGE", "", System.currentTimeMillis()));
        service.database.saveOperationSnapshot(new ArrayList<PortfolioTarget>(), plan, "AI", "MID", "", "test", "1", null);
        // The created service supplies the state revision that ScheduleGuard checks.
        AutoTradeService host = Robolectric.buildService(AutoTradeService.class).create().get();
        // The order count before the cycles, so each check measures only what the cycles add.
        int sent = LocalServers.state().orders.size();
        // the NXT pre-market: a paper account may not order yet, so the item waits unsent
        sessionTime = LocalTime.of(8, 20);
        // At 08:20 the cycle counts the item as guarded, and it stays waiting with no order sent.
        AutoTradeCycleResult early = service.runCycle(new ScheduleGuard(host, host.state.revision, 1), true);
        assertEquals(1, early.guarded);
        assertEquals("대기", service.database.loadOrderPlanItems().get(0).status);
        assertEquals(sent, LocalServers.state().orders.size());
        sessionTime = LocalTime.of(10, 0);
        // At 10:00 the same item is submitted and reaches the stub, adding exactly one order.
        AutoTradeCycleResult result = service.runCycle(new ScheduleGuard(host, host.state.revision, 1), true);
        assertEquals(1, result.submitted);
        assertEquals(sent + 1, LocalServers.state().orders.size());
    }

    @Test
    public void submittedOrderIsAuditedAndItsFillSynced() throws Exception {
        OrderOutcome outcome = order(OrderRequest.Side.BUY, 3);
        assertFalse(outcome.brokerOrderNumber.isEmpty());
        // Exactly one ACCEPTED audit row exists for the request, typed as a KRX market order.
        assertEquals(1, count("SELECT COUNT(*) FROM order_audit WHERE request_id=? AND status='ACCEPTED' AND order_type='MARKET-KRX'", outcome.requestId));
        // Today's performance pass reports the single fill of the order.
        assertEquals(1, service.calculatePerformance(PerformanceReport.Period.DAY, LocalDate.now(ZoneId.of("Asia/Seoul")), LocalDate.now(ZoneId.of("Asia/Seoul"))));
    }

    @Test
    public void fillsAreAnnouncedOnce() throws Exception {
        order(OrderRequest.Side.BUY, 1);
        // Execution days are keyed in the yyyyMMdd form of BASIC_ISO_DATE.
        String today = LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(1, service.database.loadUnnotifiedExecutions(service.accountKey(), today).size());
        // notifyExecutions marks the fill as announced, so a second lookup finds nothing.
        Robolectric.buildService(AutoTradeService.class).create().get().notifyExecutions();
        assertTrue(service.database.loadUnnotifiedExecutions(service.accountKey(), today).isEmpty());
    }

    /**
     * volatile because the shadowed clock may be read from worker threads as well as the test
     * thread; HomeSettingsJobsTest uses it through MorningSession too.
     */
    public static volatile LocalTime sessionTime = LocalTime.of(10, 0);

    /** Pinned Seoul time (10:00 unless a test moves it, of today or of Friday at a weekend) for the session checks. */
    @Implements(KoreaMarketSession.class)
    public static class MorningSession {
        @Implementation
        public static ZonedDateTime now() {
            // Weekends step back to Friday: a Sunday becomes Saturday, then Friday, so a session
            // time is always on a weekday.
            LocalDate day = LocalDate.now(ZoneId.of("Asia/Seoul"));
            while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) day = day.minusDays(1);
            return day.atTime(sessionTime).atZone(ZoneId.of("Asia/Seoul"));
        }
    }

    /** Today (real or pinned) counts as a trading day; other dates keep the calendar. */
    @Implements(KoreaTradingCalendar.class)
    public static class TradingToday {
        @Implementation
        public static boolean isPotentialTradingDay(LocalDate date) {
            // True for the real today and for the pinned session date (Friday on a weekend); any
            // other date goes to the unshadowed calendar.
            return LocalDate.now(ZoneId.of("Asia/Seoul")).equals(date) || MorningSession.now().toLocalDate().equals(date)
                    || reflector(CalendarReflector.class).isPotentialTradingDay(date);
        }
    }

    @ForType(KoreaTradingCalendar.class)
    interface CalendarReflector {
        @Static @Direct boolean isPotentialTradingDay(LocalDate date);
    }

    @Test
    @Config(shadows = MorningSession.class, instrumentedPackages = "com.jalrorio.mobile.model")
    public void recoveryAcceptsAnOrderWhoseAnswerWasLost() throws Exception {
        // Recovery reaches the stub broker only with a paper account.
        AccountConfig kis = new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.PAPER, "PSapp-key-0001", "secret-0123456789abcdef", "50123456", "01");
        service.saveAccountConfig(kis);
        // The stub accepts the next order but drops its reply, leaving the app without a broker
        // order number.
        LocalServers.state().loseNextOrderAnswer = true;
        // A 1-share limit buy at 60,000 on KRX.
        OrderOutcome lost = service.submitOrder(new OrderRequest(OrderRequest.Side.BUY, TICKER, 1, 60000, false, OrderRequest.Exchange.KRX), "수동", "", "", () -> true);
        assertEquals("", lost.brokerOrderNumber);
        // the recovery loop looks again a minute later
        service.database.getWritableDatabase().execSQL("UPDATE order_audit SET created_at=? WHERE request_id=?", new Object[]{System.currentTimeMillis() - 70_000L, lost.requestId});
        // The audit row was backdated 70 seconds, past the one-minute recheck, so this sync asks
        // the broker again and fills in the accepted order.
        service.syncOpenOrders();
        assertEquals(1, count("SELECT COUNT(*) FROM order_audit WHERE request_id=? AND status='ACCEPTED' AND broker_order_no<>''", lost.requestId));
    }

    @Test
    @Config(shadows = MorningSession.class, instrumentedPackages = "com.jalrorio.mobile.model")
    public void sellsMadeOutsideTheAppCapTheirTarget() throws Exception {
        AccountConfig kis = new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.PAPER, "PSapp-key-0001", "secret-0123456789abcdef", "50123456", "01");
        service.saveAccountConfig(kis);
        // 10:00 on the stub's session day; the stub clock is moved there for both placements.
        ZonedDateTime at = LocalServers.state().sessionTime(LocalTime.of(10, 0));
        LocalDate day = at.toLocalDate(), today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        ArrayList<PortfolioTarget> targets = new ArrayList<>();
        targets.add(new PortfolioTarget("1", TICKER, "삼성전자", "중기", 0.5, 70000, 80, "유지", "", "test"));
        // A single target holding half the portfolio, against which the outside sell is measured.
        service.database.saveOperationSnapshot(targets, new ArrayList<OrderPlanItem>(), "AI", "MID", "", "test", "1", null);
        LocalServers.state().setClock(at);
        try {
            // Orders go straight through the broker client, bypassing submitOrder and its audit,
            // as if placed outside the app.
            service.broker.placeOrder(kis, new OrderRequest(OrderRequest.Side.BUY, TICKER, 10, 0L, true, OrderRequest.Exchange.KRX));
            service.calculatePerformance(PerformanceReport.Period.DAY, day, today);
            // Zeroes enabled_at in every policy row before the sell, so the sell falls after that
            // time.
            service.database.getWritableDatabase().execSQL("UPDATE coexistence_policy SET enabled_at=0");
            service.broker.placeOrder(kis, new OrderRequest(OrderRequest.Side.SELL, TICKER, 4, 0L, true, OrderRequest.Exchange.KRX));
            // Syncing after a 4-of-10 outside sell must cut the target weight below 0.5.
            service.calculatePerformance(PerformanceReport.Period.DAY, day, today);
        } finally {
            // Restored even on failure, because the stub clock is shared state.
            LocalServers.state().clockOffsetMillis = 0;
        }
        assertTrue(service.database.loadPortfolioTargets().get(0).targetWeight < 0.5);
    }

    @Test
    public void cleanupClosesWaitingPlansAtSessionEnd() {
        ArrayList<OrderPlanItem> plan = new ArrayList<>();
        plan.add(new OrderPlanItem("C1", "PLAN-C", 1, TICKER, "삼성전자", "매수", "신규매수", "1차", "", 0.1, 1, 70000, 70000, "대기", "", "test", "AI_BUY_STAGE", "", System.currentTimeMillis()));
        service.database.saveOperationSnapshot(new ArrayList<PortfolioTarget>(), plan, "AI", "MID", "", "test", "1", null);
        // The returned count includes at least the one waiting item.
        assertTrue(service.runAutoCleanup() >= 1);
        // The cancelled item is no longer executable and carries the session-end cleanup reason.
        assertFalse(service.database.loadOrderPlanItems().get(0).executable());
        assertEquals("장 종료 정리로 대기 중인 주문계획을 취소했습니다.", service.database.loadOrderPlanItems().get(0).reason);
        assertFalse(service.database.getAppState("session_close_cleanup_detail").isEmpty());
    }

    @Test
    public void holdingsGetTheirHorizonPolicy() throws Exception {
        // A filled 2-share buy gives the account a holding.
        order(OrderRequest.Side.BUY, 2);
        // refreshAccount runs before syncHoldingPolicies, which then records a horizon policy and
        // an opening time for the holding.
        service.refreshAccount();
        service.syncHoldingPolicies();
        assertNotNull(service.database.getHorizonPolicy(service.accountKey(), TICKER));
        assertTrue(service.database.getHoldingOpenedAt(service.accountKey(), TICKER) > 0);
    }

    @Test
    public void realizedTradesMatchSellsAgainstEarlierBuys() throws Exception {
        order(OrderRequest.Side.BUY, 10);
        // A later sell of 4 of the 10 shares must match the earlier buy.
        order(OrderRequest.Side.SELL, 4);
        try (Cursor c = service.database.getReadableDatabase().rawQuery("SELECT quantity,buy_price FROM realized_trade WHERE broker=?", new String[]{service.accountKey()})) {
            assertTrue(c.moveToFirst());
            // The realized row covers only the 4 sold shares and records a buy price taken from
            // the buy.
            assertEquals(4, c.getLong(0));
            assertTrue(c.getLong(1) > 0);
        }
    }

    @Test
    public void performanceReportCoversThePeriod() throws Exception {
        order(OrderRequest.Side.BUY, 5);
        // A full round trip of 5 shares closes into exactly one trade for today.
        order(OrderRequest.Side.SELL, 5);
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        PerformanceReport report = service.loadPerformanceReport(PerformanceReport.Period.DAY, today, today);
        assertEquals(1, report.tradeCount);
        assertEquals(1, report.trades.size());
    }

    @Test
    public void virtualAccountFillsAtTheQuoteAndResets() throws Exception {
        order(OrderRequest.Side.BUY, 2);
        AccountSnapshot after = service.loadSnapshot();
        long price = after.positions.get(0).averagePrice;
        assertTrue(price > 0);
        // Cash drops by twice the fill price; a 70,000 fill would leave 9,860,000.
        assertEquals(10_000_000L - 2 * price, after.cash);
        service.resetVirtualCash(5_000_000L);
        // Resetting sets cash to the new amount and clears every broker_execution row.
        assertEquals(5_000_000L, service.loadSnapshot().cash);
        assertEquals(0, count("SELECT COUNT(*) FROM broker_execution"));
    }

    @Test
    public void accountConfigurationKeysTheLedgerByBrokerModeAndAccount() {
        service.saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.PAPER, "PSapp-key-0001", "secret-0123456789abcdef", "50123456", "01"));
        // The ledger key is broker, mode, then account number joined with the product code:
        // 50123456 + 01.
        assertEquals("KIS_PAPER_5012345601", service.accountKey());
        assertEquals(AccountConfig.Mode.PAPER, service.configStore.loadConfig().mode);
        // Saving a config alone does not count as connected; only the stored connection status
        // does.
        assertFalse(service.isAccountConnected());
        service.database.putState("account_connection_status", "연결됨");
        assertTrue(service.isAccountConnected());
    }

    @Test
    public void diagnosticsFlagStuckOrders() {
        service.database.recordOrderAudit("R1", service.accountKey(), "BUY", TICKER, 1, 70000, "LIMIT-KRX", "VIRTUAL", "SUBMITTING", "", "", "수동", "");
        // created_at 0 puts the SUBMITTING order at the epoch, far past any confirmation delay.
        service.database.getWritableDatabase().execSQL("UPDATE order_audit SET created_at=0 WHERE request_id='R1'");
        // With the true flag the check writes its status and detail into app state.
        service.database.checkOperationalStability(service.accountKey(), true);
        assertEquals("오류", service.getSettingsMap().get("operational_stability_status"));
        assertTrue(service.database.getAppState("operational_stability_detail").contains("주문 확인 지연"));
    }

    @Test
    public void chartDataCarriesCandlesAndPlanLines() throws Exception {
        List<PriceCandle> candles = service.loadCandles(TICKER, ChartInterval.DAY);
        assertFalse(candles.isEmpty());
        ArrayList<OrderPlanItem> plan = new ArrayList<>();
        plan.add(new OrderPlanItem("L1", "PLAN-L", 1, TICKER, "삼성전자", "매수", "신규매수", "1차", "", 0.1, 1, 70000, 70000, "대기", "", "test", "AI_BUY_STAGE", "", System.currentTimeMillis()));
        service.database.saveOperationSnapshot(new ArrayList<PortfolioTarget>(), plan, "AI", "MID", "", "test", "1", null);
        // Exactly one price line is expected from the saved buy plan, the fresh account's
        // positions and the trade history.
        JSONArray lines = TradeUtils.buildPriceLines(TICKER, service.loadSnapshot().positions, service.getTradeHistory());
        assertEquals(1, lines.length());
    }
}
