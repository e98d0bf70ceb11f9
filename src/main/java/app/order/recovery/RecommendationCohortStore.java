/*
 * Records one day's scan results as a recommendation cohort in SQLite, then snapshots observed
 * prices for tickers still held in any cohort. writeCohort turns the epoch time into a Seoul
 * calendar day and stops early on days the trading calendar rules out. It inserts one row per
 * usable scan result, carrying JSON entry evidence and the ticker's sector, prunes cohort and mark
 * rows older than 400 days, and upserts a daily price mark. All writes share one transaction, so
 * an exception anywhere rolls back the whole day.
 */
package app.order.recovery;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.portfolio.SetMembershipKey;
import app.scoring.StockRecord;

import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.StrategyResearchPolicy;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecommendationCohortStore {
    public static void writeCohort(SQLiteDatabase database, List<ScanResult> results, List<StockRecord> records, long now, SetMembershipKey sectorCatalog) throws JSONException {
        // The day is taken in Asia/Seoul (UTC+9), so for example a scan at 16:00 UTC is stored
        // under the next calendar day.
        LocalDate scanDay = Instant.ofEpochMilli(now).atZone(ZoneId.of("Asia/Seoul")).toLocalDate();
        if (!KoreaTradingCalendar.isPotentialTradingDay(scanDay)) return;
        String day = scanDay.toString();
        // ISO yyyy-MM-dd strings sort in date order, which lets the "day<?" string comparisons in
        // the deletes below act as date comparisons.
        String cutoff = scanDay.minusDays(400).toString();
        HashMap<String, StockRecord> byTicker = new HashMap<>();
        // If records repeats a ticker, the later record replaces the earlier one in this lookup.
        for (StockRecord record : records) byTicker.put(record.ticker, record);
        database.beginTransaction();
        try {
            for (ScanResult result : results) {
                StockRecord source = byTicker.get(result.ticker);
                // Results with a non-positive price, a NaN or infinite score, or no matching
                // record are dropped without error.
                if (result.price <= 0L || !Double.isFinite(result.score) || source == null) continue;
                JSONObject evidence = StrategyResearchPolicy.entry(source.technical, result.bucket).json()
                        .put("active_entry", "atr-session-anchor-v3-feasible")
                        .put("score_policy", "web-factor-v10-krx-industry")
                        .put("app_version", "11.6")
                        .put("app_code", 271)
                        .put("factor_date", source.technical == null ? "" : source.technical.lastCandleDate)
                        .put("measurement", "observed_quotes_not_execution_or_close");
                ContentValues row = new ContentValues();
                row.put("day", day); row.put("ticker", result.ticker); row.put("bucket", result.bucket);
                row.put("revision", "web-factor-v10-krx-industry|strategy-research-v1");
                row.put("price", result.price); row.put("score", result.score);
                row.put("sector", ((SectorCatalog) sectorCatalog.value).sectorOf(result.ticker)); row.put("created_at", now);
                row.put("entry_evidence", evidence.toString());
                // CONFLICT_IGNORE keeps any existing row that the table's constraints treat as the
                // same entry, so a second run on the same day does not overwrite the first cohort
                // row.
                database.insertWithOnConflict("recommendation_cohort", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Pruning runs after the inserts in the same transaction, so the ticker set read next
            // already excludes cohorts outside the 400-day window.
            database.delete("recommendation_cohort", "day<?", new String[]{cutoff});
            database.delete("recommendation_mark", "day<?", new String[]{cutoff});
            HashSet<String> tickers = new HashSet<>();
            try (Cursor cursor = database.rawQuery("SELECT DISTINCT ticker FROM recommendation_cohort", null)) {
                while (cursor.moveToNext()) tickers.add(cursor.getString(0));
            }
            // Mark today's observed price for every ticker still held in a cohort.
            for (StockRecord record : records) {
                // Both price and volume must be positive; a record with zero volume gets no mark
                // for the day.
                if (tickers.contains(record.ticker) && record.price > 0L && record.volume > 0L) {
                    ContentValues row = new ContentValues();
                    row.put("day", day); row.put("ticker", record.ticker);
                    row.put("price", record.price); row.put("observed_at", now);
                    // CONFLICT_REPLACE lets a later run on the same day overwrite the mark with
                    // the newest observed price.
                    database.insertWithOnConflict("recommendation_mark", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            // Without the setTransactionSuccessful call above, ending here rolls back every insert
            // and delete of this run.
            database.endTransaction();
        }
    }

}
