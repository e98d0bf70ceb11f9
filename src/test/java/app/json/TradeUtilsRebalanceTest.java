/*
 * Drives rebalance bookkeeping through TradeStateDatabase and checks the status text it keeps in
 * app state, then checks the chart JSON that TradeUtils builds. Each database test inserts plan
 * items first and then calls replaceScheduledOrders, which opens batch B1. Later status updates or
 * markStaleIntents calls rewrite the counts in rebalance_execution_status. The chart tests need no
 * database: they pass candles, positions and plan items straight to the builders.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.order.recovery.TradeStateDatabase;

import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PriceCandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rebalance bookkeeping as TradeStateDatabase drives it, and the chart data built for ChartView. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TradeUtilsRebalanceTest {
    /**
     * Builds a REBALANCE plan item for plan P1 whose amount is qty times price; for example, 10 ×
     * 70,000 gives 700,000.
     */
    private static OrderPlanItem item(String id, String ticker, String side, String stage, long qty, long price, String status) {
        return new OrderPlanItem(id, "P1", 1, ticker, ticker, side, "REBALANCE", stage, "", 0.1, qty, price, qty * price,
                status, "", "E", "PLAN", "", System.currentTimeMillis());
    }

    @Test
    public void rebalanceStatusFollowsTheOrderPlanUntilEveryIntentIsFilled() {
        TradeStateDatabase store = new TradeStateDatabase(RuntimeEnvironment.getApplication(), "avs_mobile.db", null, 22);
        SQLiteDatabase db = store.getWritableDatabase();
        // i3 has quantity 0, and the status that follows counts only two planned intents, so a
        // zero-quantity item is not planned.
        ArrayList<OrderPlanItem> plan = new ArrayList<>(Arrays.asList(
                item("i1", "005930", "매수", "1차", 10, 70_000, "대기"),
                item("i2", "000660", "매수", "1차", 2, 200_000, "대기"),
                item("i3", "035720", "매수", "1차", 0, 50_000, "대기")));
        for (OrderPlanItem i : plan) TradeStateDatabase.insertOrderPlanItem(db, i, System.currentTimeMillis());

        store.replaceScheduledOrders("VIRTUAL", "B1", plan);
        // The text reads planned · accepted · filled · still open, with the counts 2, 0, 0 and 2
        // at this point.
        assertEquals("계획 2건 · 접수 0건 · 체결 0건 · 미종결 2건", store.getAppState("rebalance_execution_status"));
        assertEquals("B1", store.getAppState("rebalance_active_batch"));

        // Marking one intent as accepted raises the accepted count to 1 and stamps the submission
        // time; both intents still count as open.
        store.updateOrderPlanStatus("i1", "주문접수", "", "ORD-1");
        assertEquals("계획 2건 · 접수 1건 · 체결 0건 · 미종결 2건", store.getAppState("rebalance_execution_status"));
        assertFalse(store.getAppState("last_rebalance_submitted_at").isEmpty());

        // Once every intent with a quantity is filled, the counts are replaced by the completion
        // text and the completion time is stamped.
        store.updateOrderPlanStatus("i1", "체결", "", "ORD-1");
        store.updateOrderPlanStatus("i2", "체결", "", "ORD-2");
        assertEquals("체결 완료", store.getAppState("rebalance_execution_status"));
        assertFalse(store.getAppState("last_rebalance_completed_at").isEmpty());
    }

    @Test
    public void aNewPlanClosesTheUnsentIntentsItNoLongerHolds() {
        TradeStateDatabase store = new TradeStateDatabase(RuntimeEnvironment.getApplication(), "avs_mobile.db", null, 22);
        SQLiteDatabase db = store.getWritableDatabase();
        ArrayList<OrderPlanItem> plan = new ArrayList<>(Arrays.asList(
                item("i1", "005930", "매수", "1차", 10, 70_000, "대기"),
                item("i2", "000660", "매수", "1차", 2, 200_000, "대기")));
        for (OrderPlanItem i : plan) TradeStateDatabase.insertOrderPlanItem(db, i, System.currentTimeMillis());
        store.replaceScheduledOrders("VIRTUAL", "B1", plan);

        // Only i1 stays in the new plan, so the unsent i2 must be closed as replaced by the new
        // plan.
        TradeUtils.markStaleIntents(db, new ArrayList<>(Collections.singletonList(plan.get(0))));

        // Ordering by item_id puts i1 before i2, so the two moveToNext calls read them in that
        // order.
        try (Cursor c = db.rawQuery("SELECT item_id, status FROM rebalance_intent ORDER BY item_id", null)) {
            assertTrue(c.moveToNext());
            assertEquals("대기", c.getString(1));
            assertTrue(c.moveToNext());
            assertEquals("재계획대체", c.getString(1));
        }
        // The planned count stays at 2 while the open count drops to 1, because the replaced
        // intent no longer counts as open.
        assertEquals("계획 2건 · 접수 0건 · 체결 0건 · 미종결 1건", store.getAppState("rebalance_execution_status"));
    }

    @Test
    public void chartCandlesAreSortedAndBadCandlesCountedAsRejected() throws Exception {
        // Of four candles, the third has a high of 99, below its open of 100 and its close of 105.
        // The fourth has a date with no numeric form. Both are rejected, and the two that remain
        // are sorted by time, so the 09:00 bar with close 100 comes first. The timed dates set
        // intraday.
        JSONObject chart = TradeUtils.buildCandlesJson(Arrays.asList(
                new PriceCandle("2026-12-15 09:05", 100, 110, 95, 105, 1_000),
                new PriceCandle("2026-12-15 09:00", 98, 101, 97, 100, 2_000),
                new PriceCandle("2026-12-15", 100, 99, 95, 105, 10),
                new PriceCandle("15 Dec", 100, 110, 95, 105, 10)));
        JSONArray candles = chart.getJSONArray("candles");
        assertEquals(2, candles.length());
        assertTrue(candles.getJSONObject(0).getLong("time") < candles.getJSONObject(1).getLong("time"));
        assertEquals(100, candles.getJSONObject(0).getLong("close"));
        assertTrue(chart.getBoolean("intraday"));
        assertEquals(2, chart.getInt("rejected"));
    }

    @Test
    public void chartPriceLinesMarkTheAverageCostAndTheOpenOrdersOfTheTicker() throws Exception {
        // Produces an average-cost line for the ticker's position and one line for each open order
        // of that ticker. The filled stop-loss and the order for 000660 add no line, so there are
        // three. The sell stage 익절1 is titled 1차 익절 at its price of 80,000.
        JSONArray lines = TradeUtils.buildPriceLines("005930",
                Collections.singletonList(new Position("005930", "삼성전자", 10, 72_000, 720_000, 20_000, 2.9, 70_000, 700_000)),
                new ArrayList<>(Arrays.asList(
                        item("b", "005930", "매수", "2차", 5, 66_000, "대기"),
                        item("s", "005930", "매도", "익절1", 5, 80_000, "조건대기"),
                        item("x", "005930", "매도", "손절", 10, 60_000, "체결"),
                        item("o", "000660", "매수", "1차", 1, 1, "대기"))));
        assertEquals(3, lines.length());
        assertEquals("평단", lines.getJSONObject(0).getString("title"));
        assertEquals("2차 매수", lines.getJSONObject(1).getString("title"));
        assertEquals("1차 익절", lines.getJSONObject(2).getString("title"));
        assertEquals(80_000, lines.getJSONObject(2).getLong("price"));
    }
}
