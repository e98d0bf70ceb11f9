/*
 * Checks whether stored technical data counts as current, and which tickers go into the
 * re-analysis queue. tradingDateOf maps a moment to the trading date whose data should exist by
 * then. isFreshForDate compares a snapshot's last candle date and age against that date.
 * sortAndFilterIds uses the same freshness test, together with recent radar hits and an
 * exploration set, to choose and order the tickers.
 */
package app.util4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.scoring.StockRecord;
import app.scoring.TechnicalSnapshot;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Whether stored technical data is current for the trading date, and the re-analysis queue built from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppUtilsFreshnessTest {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    /**
     * Both moments fall on Monday 14 December 2026 in Seoul, one during the morning session and
     * one after the close.
     */
    private static final long MONDAY_EVENING = ZonedDateTime.of(2026, 12, 14, 17, 0, 0, 0, SEOUL).toInstant().toEpochMilli();
    private static final long MONDAY_MORNING = ZonedDateTime.of(2026, 12, 14, 10, 0, 0, 0, SEOUL).toInstant().toEpochMilli();

    /**
     * Fills every field with valid values, so only the candle date and the update time decide
     * freshness.
     */
    private static TechnicalSnapshot snapshot(String candleDate, long updatedAt) {
        TechnicalSnapshot s = new TechnicalSnapshot();
        s.status = "OK";
        s.candleCount = 30;
        s.atrValue = 1.0;
        s.lastCandleDate = candleDate;
        s.updatedAt = updatedAt;
        s.lastClose = 100;
        s.movingAverage20 = 98;
        s.recentHigh20 = 110;
        s.recentLow20 = 90;
        return s;
    }

    private static StockRecord record(String ticker) {
        StockRecord r = new StockRecord();
        r.ticker = ticker;
        return r;
    }

    @Test
    public void technicalDataIsCurrentOnlyForTheTradingDateItBelongsTo() {
        // In the morning, Monday's candle is not finished yet, so the trading date is still the
        // previous Friday.
        assertEquals(LocalDate.of(2026, 12, 11), AppUtils.tradingDateOf(MONDAY_MORNING));
        assertEquals(LocalDate.of(2026, 12, 14), AppUtils.tradingDateOf(MONDAY_EVENING));

        assertTrue(AppUtils.isFreshForDate(snapshot("20261214", MONDAY_EVENING - 60_000), MONDAY_EVENING));
        // Friday's candle no longer counts as current on Monday evening.
        assertFalse(AppUtils.isFreshForDate(snapshot("20261211", MONDAY_EVENING - 60_000), MONDAY_EVENING));
        assertTrue(AppUtils.isFreshForDate(snapshot("20261211", MONDAY_MORNING - 60_000), MONDAY_MORNING));
        // With no candle date, freshness falls back on age: 5 hours old passes and 7 hours old
        // fails.
        assertTrue(AppUtils.isFreshForDate(snapshot("", MONDAY_EVENING - 5 * 3_600_000L), MONDAY_EVENING));
        assertFalse(AppUtils.isFreshForDate(snapshot("", MONDAY_EVENING - 7 * 3_600_000L), MONDAY_EVENING));
        // A matching candle date does not help a snapshot updated 8 days ago.
        assertFalse(AppUtils.isFreshForDate(snapshot("20261214", MONDAY_EVENING - 8 * 86_400_000L), MONDAY_EVENING));
        assertFalse(AppUtils.isFreshForDate(null, MONDAY_EVENING));
    }

    @Test
    public void reanalysisQueueSkipsCurrentAndJustCheckedTickersAndPutsExplorationFirst() {
        HashMap<String, TechnicalSnapshot> snapshots = new HashMap<>();
        snapshots.put("A", snapshot("20261214", MONDAY_EVENING - 60_000));
        snapshots.put("E", snapshot("20261211", MONDAY_EVENING - 60_000));
        HashMap<String, Long> radarHits = new HashMap<>();
        radarHits.put("B", MONDAY_EVENING - 60_000);
        radarHits.put("C", MONDAY_EVENING - 3_600_000L);
        radarHits.put("E", MONDAY_EVENING - 7_200_000L);
        ArrayList<StockRecord> records = new ArrayList<>(Arrays.asList(
                record("A"), record("B"), record("C"), record("D"), record("E"), record("D")));

        // A has current data and B had a radar hit a minute ago, so both are skipped. C is in the
        // exploration set and comes first. D has no snapshot and appears only once despite two
        // records. E's Friday data is stale.
        ArrayList<?> queue = AppUtils.sortAndFilterIds(records, snapshots, new HashSet<>(Arrays.asList("C")), radarHits, MONDAY_EVENING);

        assertEquals(Arrays.asList("C", "D", "E"), queue);
    }
}
