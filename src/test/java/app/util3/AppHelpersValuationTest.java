/*
 * Checks account valuation with live quotes, target weights capped by sells made outside the app,
 * and dialog padding for the system bars. applyQuotes reprices each position from a quote map
 * keyed by ticker. If it cannot price a position, it throws VirtualPriceMismatchException, which
 * carries both the partial and the unchanged snapshot. processSellExecutions must run before
 * applyCapWeights, because the second reads the lowered weights the first writes to
 * portfolio_target.
 */
package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.order.recovery.VirtualPriceMismatchException;

import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.RealtimeQuote;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Account valuation with live quotes, outside sells capping the targets, and dialog content kept clear of the system bars. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppHelpersValuationTest {
    /**
     * Builds a quote whose update time and trade time are both at. Its last field is "OPEN", which
     * marks it as a live quote rather than a closing one.
     */
    private static RealtimeQuote quote(String ticker, long price, long at) {
        return new RealtimeQuote(ticker, price, 0, 0.0, 0, 0, 0, 0, 0, price + 100, price - 100, at, "PUBLIC", at, "OPEN");
    }

    @Test
    public void applyQuotesRepricesTheSnapshotAndRejectsAQuoteOfAnotherTicker() {
        long now = System.currentTimeMillis();
        // The snapshot is a minute older than now, so the check on updatedAt shows that repricing
        // stamps the time of the call.
        AccountSnapshot stale = new AccountSnapshot(500_000, 0, 0, 0, 0, 0, now - 60_000, Arrays.asList(
                new Position("005930", "삼성전자", 10, 70_000, 700_000, 0, 0, 70_000, 700_000),
                new Position("000660", "SK하이닉스", 2, 200_000, 400_000, 0, 0, 200_000, 400_000)));
        ConcurrentHashMap<String, RealtimeQuote> quotes = new ConcurrentHashMap<>();
        quotes.put("005930", quote("005930", 77_000, now - 1_000));
        quotes.put("000660", quote("000660", 180_000, now - 1_000));

        // Ten shares at 77,000 give 770,000 and two at 180,000 give 360,000. Cost was 700,000 +
        // 400,000 = 1,100,000, so profit is 1,130,000 − 1,100,000 = 30,000. The total adds the
        // 500,000 of cash.
        AccountSnapshot priced = AppHelpers.applyQuotes(stale, quotes, now, false);
        assertEquals(770_000 + 360_000, priced.evaluationAmount);
        assertEquals(500_000 + 770_000 + 360_000, priced.brokerReportedTotalValue);
        assertEquals(30_000, priced.profitLoss);
        assertEquals(now, priced.updatedAt);

        // The entry is still keyed by 000660 but carries ticker 035720. The map key alone must not
        // be enough to price the position.
        quotes.put("000660", quote("035720", 50_000, now - 1_000));
        try {
            AppHelpers.applyQuotes(stale, quotes, now, false);
            fail("a quote of another ticker must not price the position");
        } catch (VirtualPriceMismatchException e) {
            assertEquals(Collections.singletonList("000660"), e.unmatchedTickers);
            // The virtual snapshot keeps only the position that could be priced. The actual
            // snapshot keeps both, with 000660 left at its old 200,000.
            assertEquals(1, e.virtualSnapshot.positions.size());
            assertEquals(77_000, e.actualSnapshot.positions.get(0).currentPrice);
            assertEquals(200_000, e.actualSnapshot.positions.get(1).currentPrice);
        }
    }

    @Test
    public void accountValuationAcceptsAClosingQuoteOnlyFromTheLatestTradingDay() {
        ZoneId seoul = ZoneId.of("Asia/Seoul");
        // Verification runs at 18:00 on Monday, after that day's 15:30 close. The Friday close
        // belongs to an earlier trading day.
        long verifiedAt = ZonedDateTime.of(2026, 12, 14, 18, 0, 0, 0, seoul).toInstant().toEpochMilli();
        long mondayClose = ZonedDateTime.of(2026, 12, 14, 15, 30, 0, 0, seoul).toInstant().toEpochMilli();
        long fridayClose = ZonedDateTime.of(2026, 12, 11, 15, 30, 0, 0, seoul).toInstant().toEpochMilli();
        AccountSnapshot held = new AccountSnapshot(0, 0, 0, 0, 0, 0, 0, Collections.singletonList(
                new Position("005930", "삼성전자", 10, 70_000, 700_000, 0, 0, 70_000, 700_000)));
        ConcurrentHashMap<String, RealtimeQuote> quotes = new ConcurrentHashMap<>();
        quotes.put("005930", new RealtimeQuote("005930", 71_000, 0, 0.0, 0, 0, 0, 0, 0, 0, 0, verifiedAt - 1_000, "PUBLIC", mondayClose, "CLOSE"));

        // With the last argument true, a CLOSE quote from that same day is accepted: 10 × 71,000 =
        // 710,000.
        assertEquals(710_000, AppHelpers.applyQuotes(held, quotes, verifiedAt, true).evaluationAmount);
        try {
            // The same quote fails when only live quotes are allowed.
            AppHelpers.applyQuotes(held, quotes, verifiedAt, false);
            fail("a closing quote is not live");
        } catch (VirtualPriceMismatchException expected) {
        }
        // The quote was received a second before verification, but its trade time is Friday. The
        // test shows that the trade time decides whether it is accepted.
        quotes.put("005930", new RealtimeQuote("005930", 71_000, 0, 0.0, 0, 0, 0, 0, 0, 0, 0, verifiedAt - 1_000, "PUBLIC", fridayClose, "CLOSE"));
        try {
            AppHelpers.applyQuotes(held, quotes, verifiedAt, true);
            fail("Friday's close is not Monday evening's price");
        } catch (VirtualPriceMismatchException expected) {
        }
    }

    @Test
    public void anOutsideSellLowersTheTargetWeightButTheAppsOwnSellDoesNot() {
        // Uses an in-memory database with only the columns that the two helpers read.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE portfolio_target(ticker TEXT, target_weight REAL)");
        db.execSQL("CREATE TABLE order_audit(broker TEXT, ticker TEXT, side TEXT, created_at INTEGER, broker_order_no TEXT, status TEXT)");
        db.execSQL("INSERT INTO portfolio_target VALUES('005930', 0.20)");
        db.execSQL("INSERT INTO portfolio_target VALUES('000660', 0.30)");
        ZonedDateTime later = Instant.ofEpochMilli(System.currentTimeMillis() + 60_000).atZone(ZoneId.of("Asia/Seoul"));
        String day = later.format(DateTimeFormatter.BASIC_ISO_DATE);
        String time = later.format(DateTimeFormatter.ofPattern("HHmmss"));
        // The audit row marks order A2 as the app's own filled sell of 000660, created a minute
        // after now. Order A1 has no audit row, so it counts as an outside sell.
        db.execSQL("INSERT INTO order_audit VALUES('KIS', '000660', 'SELL', ?, 'A2', 'FILLED')", new Object[]{later.toInstant().toEpochMilli()});
        ArrayList<BrokerExecution> fills = new ArrayList<>(Arrays.asList(
                new BrokerExecution("k1", "A1", day, time, "005930", "삼성전자", "", "매도", 10, 50_000, 500_000, 0, "BROKER"),
                new BrokerExecution("k2", "A2", day, time, "000660", "SK하이닉스", "", "매도", 10, 50_000, 500_000, 0, "BROKER")));

        // Runs twice on the same fills. The weight ends at 0.15, not lower, so a repeated fill
        // lowers the target only once.
        AppHelpers.processSellExecutions(db, "KIS", fills, 10_000_000L);
        AppHelpers.processSellExecutions(db, "KIS", fills, 10_000_000L);

        // 0.20 drops by 0.05, which equals the 500,000 sold divided by the 10,000,000 passed in.
        assertEquals(0.15, weight(db, "005930"), 1e-9);
        assertEquals(0.30, weight(db, "000660"), 1e-9);
        // A requested weight of 0.25 is capped to the stored 0.15.
        ArrayList<PortfolioTarget> capped = AppHelpers.applyCapWeights(db, "KIS", Collections.singletonList(
                new PortfolioTarget("r1", "005930", "삼성전자", "SWING", 0.25, 70_000, 80, "BUY", "", "E")));
        assertEquals(0.15, capped.get(0).targetWeight, 1e-9);
        PortfolioTarget untouched = new PortfolioTarget("r1", "000660", "SK하이닉스", "SWING", 0.30, 0, 0, "", "", "E");
        // With no outside sell, the same target object comes back unchanged.
        assertSame(untouched, AppHelpers.applyCapWeights(db, "KIS", Collections.singletonList(untouched)).get(0));
    }

    @Test
    public void dialogContentIsPaddedByTheSystemBarsOnTopOfItsOwnPadding() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.setPadding(16, 16, 16, 16);

        // The listener is installed before the insets are dispatched, so the dispatch reaches it.
        // The view's own 16 px is kept as the base.
        AppHelpers.applySystemBarPadding(container);
        container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());

        // A top inset of 24 and a bottom inset of 48 add to the existing 16. The left inset is 0,
        // so the left padding stays 16.
        assertEquals(16 + 24, container.getPaddingTop());
        assertEquals(16 + 48, container.getPaddingBottom());
        assertEquals(16, container.getPaddingLeft());
    }

    private static double weight(SQLiteDatabase db, String ticker) {
        // Assumes the ticker row exists, because the result of moveToFirst is not checked.
        try (Cursor c = db.rawQuery("SELECT target_weight FROM portfolio_target WHERE ticker=?", new String[]{ticker})) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }
}
