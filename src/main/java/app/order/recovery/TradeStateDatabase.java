/*
 * Keeps the app's trading state in one local SQLite file: scan results and watchlist, portfolio
 * targets and order plans, an order audit log, broker executions and the realized trades built
 * from them, cost bases, diagnostics and a key/value app_state table. onCreate builds the latest
 * schema in one pass, onUpgrade steps an older file forward through version blocks in order, and
 * onOpen adds indexes for the tables it finds. Executions synced from a broker flow through
 * syncBrokerExecutions into rebuildRealizedTrades and then feed loadPerformanceReport. Order plans
 * change status through reconcilePlanFills, closeExpiredPlans, markOrderCancelled and
 * cancelWaitingOrders. Most instance methods are synchronized on this helper and wrap multi-row
 * writes in one transaction; putAppState is the shared app_state writer.
 */
package app.order.recovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.ExecutionProvenance;
import com.jalrorio.mobile.model.HorizonTradingPolicy;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.NightQuoteDiagnosticPolicy;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.OrderPlanStatusEvent;
import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.RealizedTradeRecord;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.TradeExitReason;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.RealizedTrades;
import app.market.BrokerErrorException;
import app.ops.StabilityChecker;
import app.sorting.PortfolioTargetComparator;
import app.portfolio.SetMembershipKey;
import app.scoring.StockRecord;
import app.scoring.TechnicalSnapshot;
import app.trading.rebalance.RebalanceStore;
import app.util2.CommonUtil;
import app.util3.AppHelpers;
import app.json.TradeUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass: the framework calls onCreate for a new file, onUpgrade when the
 * stored version is below the one given to the constructor, and onOpen on each open. Instance
 * methods share the helper's single connection, and the synchronized ones also share this object's
 * lock.
 */
public final class TradeStateDatabase extends SQLiteOpenHelper {
    /**
     * The version argument is what SQLiteOpenHelper compares with the file's stored version; the
     * highest upgrade block below handles files older than version 22.
     */
    public TradeStateDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) { super(context, name, factory, version); }
    /**
     * A fresh file gets every table, index and added column here, so onUpgrade does not run for
     * it. Each statement must match the definition its upgrade block produces, because the rest of
     * the class reads the same columns whichever path built the file.
     */
    @Override public final void onCreate(SQLiteDatabase database) {
        // Columns sector and today_high/today_low are part of the CREATE here but reach older
        // files through ALTER statements in onUpgrade; listing_market is added further down for
        // both paths.
        database.execSQL("CREATE TABLE scan_result (ticker TEXT PRIMARY KEY, name TEXT NOT NULL, sector TEXT NOT NULL DEFAULT '', price INTEGER NOT NULL, change_rate REAL NOT NULL, volume INTEGER NOT NULL, trading_value INTEGER NOT NULL, market_cap INTEGER NOT NULL, today_high INTEGER NOT NULL DEFAULT 0, today_low INTEGER NOT NULL DEFAULT 0, score REAL NOT NULL, bucket TEXT NOT NULL, reason TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        // request_id is the primary key, so recordOrderAudit's REPLACE keeps one row per request;
        // broker and source defaults are what older rows received when those columns were added.
        database.execSQL("CREATE TABLE order_audit (request_id TEXT PRIMARY KEY, broker TEXT NOT NULL DEFAULT 'KIS', side TEXT NOT NULL, ticker TEXT NOT NULL, quantity INTEGER NOT NULL, price INTEGER NOT NULL, order_type TEXT NOT NULL, environment TEXT NOT NULL, source TEXT NOT NULL DEFAULT '수동', status TEXT NOT NULL, broker_order_no TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE app_state (state_key TEXT PRIMARY KEY, state_value TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS portfolio_target (ticker TEXT PRIMARY KEY, revision TEXT NOT NULL, name TEXT NOT NULL, bucket TEXT NOT NULL, target_weight REAL NOT NULL, reference_price INTEGER NOT NULL, score REAL NOT NULL, action TEXT NOT NULL, reason TEXT NOT NULL, engine_id TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS order_plan (item_id TEXT PRIMARY KEY, plan_id TEXT NOT NULL, plan_version INTEGER NOT NULL, ticker TEXT NOT NULL, name TEXT NOT NULL, side TEXT NOT NULL, action TEXT NOT NULL, order_stage TEXT NOT NULL, order_tag TEXT NOT NULL, target_weight REAL NOT NULL, quantity INTEGER NOT NULL, price INTEGER NOT NULL, amount INTEGER NOT NULL, status TEXT NOT NULL, reason TEXT NOT NULL, engine_id TEXT NOT NULL, source TEXT NOT NULL, broker_order_id TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_order_plan_status ON order_plan(status, created_at)");
        // Must run before addExitReasonColumns further down, which alters broker_execution and
        // realized_trade and fails on a table that does not exist yet.
        createTradeTables(database);
        // Keys are plain strings: loadUnnotifiedExecutions joins on broker:execution_key and
        // loadUnnotifiedStatusEvents on plan:item_id:status.
        database.execSQL("CREATE TABLE IF NOT EXISTS trade_notification (execution_key TEXT PRIMARY KEY, notified_at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS watchlist (ticker TEXT PRIMARY KEY, name TEXT NOT NULL, sector TEXT NOT NULL DEFAULT '', price INTEGER NOT NULL, change_rate REAL NOT NULL, volume INTEGER NOT NULL, trading_value INTEGER NOT NULL, market_cap INTEGER NOT NULL, today_high INTEGER NOT NULL DEFAULT 0, today_low INTEGER NOT NULL DEFAULT 0, score REAL NOT NULL, bucket TEXT NOT NULL, reason TEXT NOT NULL, added_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_watchlist_added ON watchlist(added_at DESC)");
        // listing_market is added by ALTER in the same way as in the version 20 upgrade, so both
        // paths end with the same column definition.
        addColumnIfMissing(database, "scan_result", "listing_market", "TEXT NOT NULL DEFAULT ''");
        addColumnIfMissing(database, "watchlist", "listing_market", "TEXT NOT NULL DEFAULT ''");
        // AUTOINCREMENT id keeps insertion order; rows are pruned by age in putAppState and
        // recordRuntimeEvent rather than by count.
        database.execSQL("CREATE TABLE IF NOT EXISTS diagnostic_event (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL, event_key TEXT NOT NULL, message TEXT NOT NULL, created_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_event_time ON diagnostic_event(created_at DESC)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_event_key_message_time ON diagnostic_event(event_key,message,created_at DESC)");
        database.execSQL("CREATE TABLE IF NOT EXISTS candidate_factor_cache (ticker TEXT PRIMARY KEY, payload TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_candidate_factor_updated ON candidate_factor_cache(updated_at DESC)");
        // Composite key (broker, ticker) gives one cost row per holding per broker;
        // replaceCostBasis rewrites all rows of a broker at once.
        database.execSQL("CREATE TABLE IF NOT EXISTS position_cost_basis (broker TEXT NOT NULL,ticker TEXT NOT NULL,name TEXT NOT NULL,quantity INTEGER NOT NULL,total_cost INTEGER NOT NULL,average_price INTEGER NOT NULL,source TEXT NOT NULL,updated_at INTEGER NOT NULL,PRIMARY KEY(broker,ticker))");
        database.execSQL("CREATE TABLE IF NOT EXISTS sell_cost_snapshot (request_id TEXT PRIMARY KEY,broker TEXT NOT NULL,broker_order_no TEXT NOT NULL,ticker TEXT NOT NULL,quantity_before INTEGER NOT NULL,total_cost INTEGER NOT NULL,average_price INTEGER NOT NULL,return_rate REAL NOT NULL,source TEXT NOT NULL,created_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_sell_cost_order ON sell_cost_snapshot(broker,broker_order_no)");
        // Adds exit_reason to order_audit, broker_execution and realized_trade and creates
        // idx_order_audit_exit, so it has to follow the creation of all three tables above.
        addExitReasonColumns(database);
        // submitted_at and completed_at default to 0 until written; onOpen indexes (completed_at,
        // submitted_at) for this table.
        database.execSQL("CREATE TABLE IF NOT EXISTS rebalance_intent (item_id TEXT PRIMARY KEY,ledger TEXT NOT NULL,batch_id TEXT NOT NULL,status TEXT NOT NULL,planned_at INTEGER NOT NULL,submitted_at INTEGER NOT NULL DEFAULT 0,completed_at INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS scheduled_execution (run_id TEXT PRIMARY KEY,state_key TEXT NOT NULL,ledger TEXT NOT NULL,planned_at INTEGER NOT NULL,completed_at INTEGER NOT NULL DEFAULT 0,status TEXT NOT NULL)");
        // Links a scheduled run to plan items; deleteBrokerData removes these rows through a
        // subquery on scheduled_execution, so they must be deleted before their parent runs.
        database.execSQL("CREATE TABLE IF NOT EXISTS scheduled_execution_order (run_id TEXT NOT NULL,item_id TEXT NOT NULL,PRIMARY KEY(run_id,item_id))");
        // reading the field initializes OrderRecoveryReconciler before its table is created
        ZoneId recoveryZone = OrderRecoveryReconciler.seoulZone;
        // Keyed by request_id like order_audit; every other column has a default, so a row can be
        // inserted with the key alone.
        database.execSQL("CREATE TABLE IF NOT EXISTS order_recovery (request_id TEXT PRIMARY KEY, plan_item_id TEXT NOT NULL DEFAULT '', last_attempt_at INTEGER NOT NULL DEFAULT 0, negative_at INTEGER NOT NULL DEFAULT 0, detail TEXT NOT NULL DEFAULT '')");
        // Stores the best return seen per broker and ticker together with the average price at
        // that time; getPeakReturn ignores the row once the position's average price differs.
        database.execSQL("CREATE TABLE IF NOT EXISTS profit_peak (broker TEXT NOT NULL,ticker TEXT NOT NULL,average_price INTEGER NOT NULL,quantity INTEGER NOT NULL,buy_key TEXT NOT NULL,peak_return REAL NOT NULL,updated_at INTEGER NOT NULL,PRIMARY KEY(broker,ticker))");
        database.execSQL("CREATE TABLE IF NOT EXISTS entry_decision (request_id TEXT PRIMARY KEY, broker TEXT NOT NULL,ticker TEXT NOT NULL, policy TEXT NOT NULL, evidence TEXT NOT NULL, created_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_entry_decision_broker ON entry_decision(broker,ticker,created_at)");
        // One row per broker and ticker; closed_at defaults to 0, and getHoldingOpenedAt reads
        // opened_at only where quantity is above 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS holding_policy (broker TEXT NOT NULL,ticker TEXT NOT NULL,policy TEXT NOT NULL,origin TEXT NOT NULL,request_id TEXT NOT NULL,quantity INTEGER NOT NULL,opened_at INTEGER NOT NULL,closed_at INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(broker,ticker))");
        // Key (day, ticker, bucket, revision) allows the same ticker several times a day under
        // different buckets or revisions.
        database.execSQL("CREATE TABLE IF NOT EXISTS recommendation_cohort (day TEXT NOT NULL,ticker TEXT NOT NULL,bucket TEXT NOT NULL,revision TEXT NOT NULL,price INTEGER NOT NULL,score REAL NOT NULL,sector TEXT NOT NULL,created_at INTEGER NOT NULL,entry_evidence TEXT NOT NULL,PRIMARY KEY(day,ticker,bucket,revision))");
        database.execSQL("CREATE TABLE IF NOT EXISTS recommendation_mark (day TEXT NOT NULL,ticker TEXT NOT NULL,price INTEGER NOT NULL,observed_at INTEGER NOT NULL,PRIMARY KEY(day,ticker))");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_research_ticker ON recommendation_cohort(ticker,day)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_research_mark ON recommendation_mark(ticker,day)");
    }


    /**
     * Runs on every open, after onCreate or onUpgrade when those apply. Indexes are created here
     * only for tables sqlite_master reports, so a file lacking any of the three tables still opens
     * without error.
     */
    @Override public final void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // A read-only handle cannot run CREATE INDEX, so index work is skipped entirely for it.
        if (database.isReadOnly()) return;
        Set<String> tables = new HashSet<>();
        // Only these three names are checked; the resulting set decides which of the three index
        // statements below run.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('scheduled_execution_order','rebalance_intent','order_audit')", null);
        try { while (cursor.moveToNext()) tables.add(cursor.getString(0)); } finally { cursor.close(); }
        if (tables.contains("scheduled_execution_order")) database.execSQL("CREATE INDEX IF NOT EXISTS idx_schedule_order_item ON scheduled_execution_order(item_id,run_id)");
        if (tables.contains("rebalance_intent")) database.execSQL("CREATE INDEX IF NOT EXISTS idx_rebalance_pending ON rebalance_intent(completed_at,submitted_at)");
        if (tables.contains("order_audit")) database.execSQL("CREATE INDEX IF NOT EXISTS idx_order_origin ON order_audit(broker,broker_order_no,ticker,side,created_at)");
    }

    /**
     * Blocks run top to bottom for every threshold above the stored version, so a version 1 file
     * passes through all of them in order. Statements use IF NOT EXISTS and addColumnIfMissing,
     * which is why the same table can appear in several blocks without failing.
     */
    @Override public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            database.execSQL("CREATE TABLE IF NOT EXISTS portfolio_target (ticker TEXT PRIMARY KEY, revision TEXT NOT NULL, name TEXT NOT NULL, bucket TEXT NOT NULL, target_weight REAL NOT NULL, reference_price INTEGER NOT NULL, score REAL NOT NULL, action TEXT NOT NULL, reason TEXT NOT NULL, engine_id TEXT NOT NULL, updated_at INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS order_plan (item_id TEXT PRIMARY KEY, plan_id TEXT NOT NULL, plan_version INTEGER NOT NULL, ticker TEXT NOT NULL, name TEXT NOT NULL, side TEXT NOT NULL, action TEXT NOT NULL, order_stage TEXT NOT NULL, order_tag TEXT NOT NULL, target_weight REAL NOT NULL, quantity INTEGER NOT NULL, price INTEGER NOT NULL, amount INTEGER NOT NULL, status TEXT NOT NULL, reason TEXT NOT NULL, engine_id TEXT NOT NULL, source TEXT NOT NULL, broker_order_id TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_order_plan_status ON order_plan(status, created_at)");
        }
        if (oldVersion < 3) {
            // Existing audit rows take the column default, so their source reads as the fixed
            // manual label.
            addColumnIfMissing(database, "order_audit", "source", "TEXT NOT NULL DEFAULT '수동'");
            createTradeTables(database);
        }
        if (oldVersion < 4) {
            // Rows that existed before the broker column receive the default broker value in all
            // three tables.
            addColumnIfMissing(database, "order_audit", "broker", "TEXT NOT NULL DEFAULT 'KIS'");
            // broker_execution and realized_trade exist here because the version 3 block created
            // them just before for files older than 3.
            addColumnIfMissing(database, "broker_execution", "broker", "TEXT NOT NULL DEFAULT 'KIS'");
            addColumnIfMissing(database, "realized_trade", "broker", "TEXT NOT NULL DEFAULT 'KIS'");
        }
        if (oldVersion < 5) {
            database.execSQL("CREATE TABLE IF NOT EXISTS watchlist (ticker TEXT PRIMARY KEY, name TEXT NOT NULL, sector TEXT NOT NULL DEFAULT '', price INTEGER NOT NULL, change_rate REAL NOT NULL, volume INTEGER NOT NULL, trading_value INTEGER NOT NULL, market_cap INTEGER NOT NULL, today_high INTEGER NOT NULL DEFAULT 0, today_low INTEGER NOT NULL DEFAULT 0, score REAL NOT NULL, bucket TEXT NOT NULL, reason TEXT NOT NULL, added_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_watchlist_added ON watchlist(added_at DESC)");
        }
        if (oldVersion < 6) {
            database.execSQL("CREATE TABLE IF NOT EXISTS diagnostic_event (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL, event_key TEXT NOT NULL, message TEXT NOT NULL, created_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_event_time ON diagnostic_event(created_at DESC)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_event_key_message_time ON diagnostic_event(event_key,message,created_at DESC)");
        }
        if (oldVersion < 7) {
            database.execSQL("CREATE TABLE IF NOT EXISTS portfolio_target (ticker TEXT PRIMARY KEY, revision TEXT NOT NULL, name TEXT NOT NULL, bucket TEXT NOT NULL, target_weight REAL NOT NULL, reference_price INTEGER NOT NULL, score REAL NOT NULL, action TEXT NOT NULL, reason TEXT NOT NULL, engine_id TEXT NOT NULL, updated_at INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS order_plan (item_id TEXT PRIMARY KEY, plan_id TEXT NOT NULL, plan_version INTEGER NOT NULL, ticker TEXT NOT NULL, name TEXT NOT NULL, side TEXT NOT NULL, action TEXT NOT NULL, order_stage TEXT NOT NULL, order_tag TEXT NOT NULL, target_weight REAL NOT NULL, quantity INTEGER NOT NULL, price INTEGER NOT NULL, amount INTEGER NOT NULL, status TEXT NOT NULL, reason TEXT NOT NULL, engine_id TEXT NOT NULL, source TEXT NOT NULL, broker_order_id TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_order_plan_status ON order_plan(status, created_at)");
        }
        if (oldVersion < 8) database.execSQL("CREATE TABLE IF NOT EXISTS trade_notification (execution_key TEXT PRIMARY KEY, notified_at INTEGER NOT NULL)");
        if (oldVersion < 9) {
            database.execSQL("CREATE TABLE IF NOT EXISTS candidate_factor_cache (ticker TEXT PRIMARY KEY, payload TEXT NOT NULL, updated_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_candidate_factor_updated ON candidate_factor_cache(updated_at DESC)");
        }
        if (oldVersion < 10) database.execSQL("CREATE TABLE IF NOT EXISTS position_cost_basis (broker TEXT NOT NULL,ticker TEXT NOT NULL,name TEXT NOT NULL,quantity INTEGER NOT NULL,total_cost INTEGER NOT NULL,average_price INTEGER NOT NULL,source TEXT NOT NULL,updated_at INTEGER NOT NULL,PRIMARY KEY(broker,ticker))");
        if (oldVersion < 11) {
            database.execSQL("CREATE TABLE IF NOT EXISTS sell_cost_snapshot (request_id TEXT PRIMARY KEY,broker TEXT NOT NULL,broker_order_no TEXT NOT NULL,ticker TEXT NOT NULL,quantity_before INTEGER NOT NULL,total_cost INTEGER NOT NULL,average_price INTEGER NOT NULL,return_rate REAL NOT NULL,source TEXT NOT NULL,created_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_sell_cost_order ON sell_cost_snapshot(broker,broker_order_no)");
        }
        if (oldVersion < 12) {
            addColumnIfMissing(database, "scan_result", "today_high", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(database, "scan_result", "today_low", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(database, "watchlist", "today_high", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(database, "watchlist", "today_low", "INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 13) {
            addExitReasonColumns(database);
            // Back-fills the exit reason of each stored sell execution that has none, using
            // resolveExitReason with an empty snapshot so only matching ACCEPTED audit rows decide
            // it.
            Cursor cursor = database.rawQuery("SELECT execution_key,broker,broker_order_no,trade_date,ticker FROM broker_execution WHERE side='매도' AND exit_reason=''", null);
            try { while (cursor.moveToNext()) {
                String reason = resolveExitReason(database, cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), "");
                // A row whose reason stays empty, because nothing matched or the audit rows
                // disagreed, is left untouched.
                if (!reason.isEmpty()) { ContentValues values = new ContentValues(); values.put("exit_reason", reason); database.update("broker_execution", values, "execution_key=? AND broker=?", new String[]{cursor.getString(0), cursor.getString(1)}); }
            }} finally { cursor.close(); }
            // Copies the reason from each realized trade's sell execution, matched by execution
            // key and broker; COALESCE keeps it empty when no execution matches.
            database.execSQL("UPDATE realized_trade SET exit_reason=COALESCE((SELECT e.exit_reason FROM broker_execution e WHERE e.execution_key=realized_trade.sell_execution_key AND e.broker=realized_trade.broker),'') WHERE exit_reason=''");
        }
        if (oldVersion < 14) {
            // createTradeTables uses IF NOT EXISTS, so the old table is renamed away first; only
            // then can the current definition with PRIMARY KEY(broker, execution_key) be created
            // and filled from the copy.
            database.execSQL("ALTER TABLE broker_execution RENAME TO broker_execution_v13");
            // The new table needs exit_reason before the copy, because the INSERT below names that
            // column in both lists.
            createTradeTables(database); addExitReasonColumns(database);
            database.execSQL("INSERT INTO broker_execution (execution_key,broker,broker_order_no,trade_date,trade_time,ticker,name,sector,side,quantity,price,amount,remaining_quantity,source,synced_at,exit_reason) SELECT execution_key,broker,broker_order_no,trade_date,trade_time,ticker,name,sector,side,quantity,price,amount,remaining_quantity,source,synced_at,exit_reason FROM broker_execution_v13");
            // Adds notification keys in the broker:execution_key form that
            // loadUnnotifiedExecutions joins on. Old unprefixed rows stay, and OR IGNORE skips
            // keys already present.
            database.execSQL("INSERT OR IGNORE INTO trade_notification(execution_key,notified_at) SELECT e.broker || ':' || n.execution_key,n.notified_at FROM trade_notification n JOIN broker_execution e ON e.execution_key=n.execution_key");
            // The old table is dropped only after both copies above have read from it.
            database.execSQL("DROP TABLE broker_execution_v13");
            createTradeTables(database);
            database.execSQL("CREATE TABLE IF NOT EXISTS rebalance_intent (item_id TEXT PRIMARY KEY,ledger TEXT NOT NULL,batch_id TEXT NOT NULL,status TEXT NOT NULL,planned_at INTEGER NOT NULL,submitted_at INTEGER NOT NULL DEFAULT 0,completed_at INTEGER NOT NULL DEFAULT 0)");
            // Audit rows stuck in VERIFYING without a broker order number are re-judged from their
            // stored message. ESCAPE makes the underscore literal, so only the default broker
            // value itself or that value followed by an underscore matches.
            Cursor cursor = database.rawQuery("SELECT request_id,message FROM order_audit WHERE status='VERIFYING' AND broker_order_no='' AND (broker='KIS' OR broker LIKE 'KIS\\_%' ESCAPE '\\')", null);
            try { while (cursor.moveToNext()) {
                BrokerErrorException exception = BrokerErrorException.fromMessage(cursor.getString(1));
                // A message that BrokerErrorException.fromMessage does not map leaves the row in
                // VERIFYING.
                if (exception == null) continue;
                // The exception's retryable flag picks between the two rejection statuses, and the
                // stored message is replaced with the exception's own message.
                ContentValues values = new ContentValues(); values.put("status", exception.retryable ? "REJECTED_RETRYABLE" : "REJECTED_TERMINAL"); values.put("message", exception.getMessage()); values.put("updated_at", System.currentTimeMillis());
                database.update("order_audit", values, "request_id=?", new String[]{cursor.getString(0)});
            }} finally { cursor.close(); }
            // Moves last_rebalance_at to last_rebalance_planned_at; OR IGNORE keeps a value
            // already under the new key, and the old key is deleted in either case.
            database.execSQL("INSERT OR IGNORE INTO app_state(state_key,state_value,updated_at) SELECT 'last_rebalance_planned_at',state_value,updated_at FROM app_state WHERE state_key='last_rebalance_at'");
            database.delete("app_state", "state_key='last_rebalance_at'", null);
        }
        if (oldVersion < 15) {
            // Same definitions as in onCreate; scheduled_execution_order's composite key allows
            // one row per run and item.
            database.execSQL("CREATE TABLE IF NOT EXISTS scheduled_execution (run_id TEXT PRIMARY KEY,state_key TEXT NOT NULL,ledger TEXT NOT NULL,planned_at INTEGER NOT NULL,completed_at INTEGER NOT NULL DEFAULT 0,status TEXT NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS scheduled_execution_order (run_id TEXT NOT NULL,item_id TEXT NOT NULL,PRIMARY KEY(run_id,item_id))");
        }
        if (oldVersion < 16) {
            // reading the field initializes OrderRecoveryReconciler before its table is created
            ZoneId recoveryZone = OrderRecoveryReconciler.seoulZone;
            database.execSQL("CREATE TABLE IF NOT EXISTS order_recovery (request_id TEXT PRIMARY KEY, plan_item_id TEXT NOT NULL DEFAULT '', last_attempt_at INTEGER NOT NULL DEFAULT 0, negative_at INTEGER NOT NULL DEFAULT 0, detail TEXT NOT NULL DEFAULT '')");
        }
        if (oldVersion < 17) {
            // Rows created before this column get an empty sector, which getSector then returns as
            // if none were known.
            addColumnIfMissing(database, "scan_result", "sector", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(database, "watchlist", "sector", "TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 18) {
            // IF NOT EXISTS makes these no-ops for files whose version 6 block already created the
            // same indexes.
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_event_time ON diagnostic_event(created_at DESC)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_event_key_message_time ON diagnostic_event(event_key,message,created_at DESC)");
        }
        if (oldVersion < 19) database.execSQL("CREATE TABLE IF NOT EXISTS profit_peak (broker TEXT NOT NULL,ticker TEXT NOT NULL,average_price INTEGER NOT NULL,quantity INTEGER NOT NULL,buy_key TEXT NOT NULL,peak_return REAL NOT NULL,updated_at INTEGER NOT NULL,PRIMARY KEY(broker,ticker))");
        // Same ALTERs as onCreate issues for new files; an empty default marks rows whose market
        // has not been set by updateListingMarkets.
        if (oldVersion < 20) {
            addColumnIfMissing(database, "scan_result", "listing_market", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(database, "watchlist", "listing_market", "TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 21) {
            database.execSQL("CREATE TABLE IF NOT EXISTS entry_decision (request_id TEXT PRIMARY KEY, broker TEXT NOT NULL,ticker TEXT NOT NULL, policy TEXT NOT NULL, evidence TEXT NOT NULL, created_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_entry_decision_broker ON entry_decision(broker,ticker,created_at)");
            database.execSQL("CREATE TABLE IF NOT EXISTS holding_policy (broker TEXT NOT NULL,ticker TEXT NOT NULL,policy TEXT NOT NULL,origin TEXT NOT NULL,request_id TEXT NOT NULL,quantity INTEGER NOT NULL,opened_at INTEGER NOT NULL,closed_at INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(broker,ticker))");
        }
        if (oldVersion < 22) {
            database.execSQL("CREATE TABLE IF NOT EXISTS recommendation_cohort (day TEXT NOT NULL,ticker TEXT NOT NULL,bucket TEXT NOT NULL,revision TEXT NOT NULL,price INTEGER NOT NULL,score REAL NOT NULL,sector TEXT NOT NULL,created_at INTEGER NOT NULL,entry_evidence TEXT NOT NULL,PRIMARY KEY(day,ticker,bucket,revision))");
            database.execSQL("CREATE TABLE IF NOT EXISTS recommendation_mark (day TEXT NOT NULL,ticker TEXT NOT NULL,price INTEGER NOT NULL,observed_at INTEGER NOT NULL,PRIMARY KEY(day,ticker))");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_research_ticker ON recommendation_cohort(ticker,day)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_research_mark ON recommendation_mark(ticker,day)");
        }
    }

    /**
     * Shared by onCreate and the version 3 and 14 upgrades. Because of IF NOT EXISTS, calling it
     * on an existing table changes nothing, which is why the version 14 upgrade renames
     * broker_execution before calling it. broker defaults to the default broker value and source
     * to a fixed label.
     */
    public static void createTradeTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS broker_execution (execution_key TEXT NOT NULL, broker TEXT NOT NULL DEFAULT 'KIS', broker_order_no TEXT NOT NULL, trade_date TEXT NOT NULL, trade_time TEXT NOT NULL, ticker TEXT NOT NULL, name TEXT NOT NULL, sector TEXT NOT NULL, side TEXT NOT NULL, quantity INTEGER NOT NULL, price INTEGER NOT NULL, amount INTEGER NOT NULL, remaining_quantity INTEGER NOT NULL, source TEXT NOT NULL DEFAULT '외부/미분류', synced_at INTEGER NOT NULL, PRIMARY KEY(broker,execution_key))");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_broker_execution_date ON broker_execution(trade_date, trade_time)");
        // Covers lookups by ticker and side with remaining_quantity in the same index, matching
        // the open-order checks in hasOpenExecution and loadPendingBuyAmounts.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_broker_execution_pending ON broker_execution(ticker, side, remaining_quantity)");
        // realized_trade has a surrogate key, so rebuildRealizedTrades can insert several rows for
        // the same sell execution when one sell is matched in parts.
        database.execSQL("CREATE TABLE IF NOT EXISTS realized_trade (id INTEGER PRIMARY KEY AUTOINCREMENT, broker TEXT NOT NULL DEFAULT 'KIS', sell_execution_key TEXT NOT NULL, trade_date TEXT NOT NULL, trade_time TEXT NOT NULL, ticker TEXT NOT NULL, name TEXT NOT NULL, sector TEXT NOT NULL, quantity INTEGER NOT NULL, buy_price INTEGER NOT NULL, sell_price INTEGER NOT NULL, profit_loss INTEGER NOT NULL, return_rate REAL NOT NULL, holding_since TEXT NOT NULL, source TEXT NOT NULL DEFAULT '외부/미분류')");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_realized_trade_date ON realized_trade(trade_date, trade_time)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_realized_trade_ticker ON realized_trade(ticker, trade_date)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_realized_trade_sector ON realized_trade(sector, trade_date)");
    }

    /**
     * Turns an eight-character yyyyMMdd date and an HHmm-style time into yyyy.MM.dd HH:mm. A date
     * of any other length comes back unchanged and null becomes empty; a null time or one shorter
     * than four characters gives the date part alone, and characters after the fourth, such as
     * seconds, are dropped.
     */
    public static String formatTimestamp(String date, String time) {
        if (date == null || date.length() != 8) return date == null ? "" : date;
        String base = date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8);
        return time == null || time.length() < 4 ? base : new StringBuilder(base).append(" ").append(time.substring(0, 2)).append(":").append(time.substring(2, 4)).toString();
    }

    /**
     * Replaces the whole scan table in one transaction and stamps each row and last_scan_at with
     * the same time. A duplicate ticker in the list makes insertOrThrow throw, the transaction is
     * not marked successful and the previous rows are restored.
     */
    public final synchronized void replaceScanResults(List<ScanResult> results) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("scan_result", null, null);
            long now = System.currentTimeMillis();
            for (ScanResult item : results) {
                ContentValues values = new ContentValues();
                values.put("ticker", item.ticker); values.put("name", item.name); values.put("sector", item.sector); values.put("listing_market", item.listingMarket); values.put("price", item.price); values.put("change_rate", item.changeRate);
                values.put("volume", item.volume); values.put("trading_value", item.tradingValue); values.put("market_cap", item.marketCap);
                values.put("today_high", item.todayHighPrice); values.put("today_low", item.todayLowPrice);
                values.put("score", item.score); values.put("bucket", item.bucket); values.put("reason", item.reason); values.put("updated_at", now);
                db.insertOrThrow("scan_result", null, values);
            }
            putAppState(db, "last_scan_at", String.valueOf(now)); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Saves the normalized ticker-to-market map as JSON under listing_market_catalog, replacing
     * the previous catalog, then writes each market into matching rows of scan_result and
     * watchlist, all in one transaction.
     */
    public final synchronized void updateListingMarkets(HashMap<String, String> markets) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject catalog = new JSONObject();
            for (Map.Entry<String, String> entry : markets.entrySet()) {
                String market = ScanResult.normalizeListingMarket(entry.getValue());
                // A value that normalizes to empty is left out of the catalog, and the matching
                // row below keeps whatever market it had.
                if (market.isEmpty()) continue;
                // A JSONException is rethrown unchecked, so it escapes before
                // setTransactionSuccessful and the whole call rolls back.
                try { catalog.put(entry.getKey(), market); } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
            }
            putAppState(db, "listing_market_catalog", catalog.toString());
            for (String table : new String[]{"scan_result", "watchlist"}) {
                // Rows are walked instead of the map, so tickers absent from both tables cause no
                // writes.
                Cursor cursor = db.query(table, new String[]{"ticker"}, null, null, null, null, null);
                try { while (cursor.moveToNext()) {
                    String ticker = cursor.getString(0);
                    String market = ScanResult.normalizeListingMarket(markets.get(ticker));
                    if (market.isEmpty()) continue;
                    ContentValues values = new ContentValues(); values.put("listing_market", market);
                    db.update(table, values, "ticker=?", new String[]{ticker});
                }} finally { cursor.close(); }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Returns at most 40 rows, highest score first with trading value breaking ties; rows past
     * that limit stay in the table but are not loaded.
     */
    public final synchronized ArrayList<ScanResult> loadScanResults() {
        ArrayList<ScanResult> results = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("scan_result", null, null, null, null, null, "score DESC, trading_value DESC", String.valueOf(40));
        try {
            while (cursor.moveToNext()) results.add(new ScanResult(cursor.getString(cursor.getColumnIndexOrThrow("ticker")), cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getLong(cursor.getColumnIndexOrThrow("price")), cursor.getDouble(cursor.getColumnIndexOrThrow("change_rate")), cursor.getLong(cursor.getColumnIndexOrThrow("volume")), cursor.getLong(cursor.getColumnIndexOrThrow("trading_value")), cursor.getLong(cursor.getColumnIndexOrThrow("market_cap")), cursor.getLong(cursor.getColumnIndexOrThrow("today_high")), cursor.getLong(cursor.getColumnIndexOrThrow("today_low")), cursor.getDouble(cursor.getColumnIndexOrThrow("score")), cursor.getString(cursor.getColumnIndexOrThrow("bucket")), cursor.getString(cursor.getColumnIndexOrThrow("reason")), cursor.getString(cursor.getColumnIndexOrThrow("sector")), cursor.getString(cursor.getColumnIndexOrThrow("listing_market"))));
        } finally { cursor.close(); }
        return results;
    }

    /**
     * Quotes every field, doubles embedded quotes and ends the row with CRLF; null becomes an
     * empty quoted field. For example the value a"b is written as "a""b".
     */
    public static void appendCsvRow(StringBuilder builder, String[] values) {
        for (int index = 0; index < values.length; index++) {
            if (index > 0) builder.append(',');
            String value = values[index] == null ? "" : values[index];
            builder.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        builder.append("\r\n");
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled again; null becomes an empty string.
     */
    public static String escapeJson(String value){return(value==null?"":value).replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n");}

    /**
     * Writes one table as a CSV entry named after entryPrefix, or after the table when the prefix
     * is null. Three raw prefix bytes come first, then a header of column names, then one row per
     * record with SQL NULL written as empty.
     */
    public static void writeTableCsvEntry(ZipOutputStream zip, SQLiteDatabase database, String table, String entryPrefix) throws IOException {
        zip.putNextEntry(new ZipEntry(new StringBuilder().append(entryPrefix == null ? table : entryPrefix).append(".csv").toString()));
        zip.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        // The writer wraps the zip stream and is only flushed, never closed, because closing it
        // would close the zip and prevent later entries.
        java.io.Writer writer = new BufferedWriter(new OutputStreamWriter(zip, StandardCharsets.UTF_8));
        StringBuilder row = new StringBuilder();
        Cursor cursor = database.query(table, null, null, null, null, null, null);
        try {
            // The same StringBuilder is reused for every row and cleared before each one.
            String[] names = cursor.getColumnNames(); appendCsvRow(row, names); writer.write(row.toString());
            while (cursor.moveToNext()) {
                // Only for app_state, rows whose lowercased key contains any of the listed
                // fragments are left out of the export.
                if ("app_state".equals(table)) {
                    String key = cursor.getString(cursor.getColumnIndexOrThrow("state_key"));
                    String lower = key == null ? "" : key.toLowerCase(Locale.ROOT);
                    if (lower.contains("secret") || lower.contains("token") || lower.contains("approval")
                            || lower.contains("credential") || lower.contains("account_number") || lower.contains("app_key")) continue;
                }
                String[] values = new String[names.length];
                for (int index = 0; index < names.length; index++) values[index] = cursor.isNull(index) ? "" : cursor.getString(index);
                row.setLength(0); appendCsvRow(row, values); writer.write(row.toString());
            }
        } finally { cursor.close(); }
        // Flushing before closeEntry pushes buffered text into this entry rather than into the
        // next one.
        writer.flush(); zip.closeEntry();
    }

    /**
     * Returns every watchlist row, most recently added first; no limit applies, unlike
     * loadScanResults.
     */
    public final synchronized ArrayList<ScanResult> loadWatchlist() {
        ArrayList<ScanResult> result=new ArrayList<>(); Cursor cursor=getReadableDatabase().query("watchlist",null,null,null,null,null,"added_at DESC");
        try{while(cursor.moveToNext())result.add(new ScanResult(cursor.getString(cursor.getColumnIndexOrThrow("ticker")),cursor.getString(cursor.getColumnIndexOrThrow("name")),cursor.getLong(cursor.getColumnIndexOrThrow("price")),cursor.getDouble(cursor.getColumnIndexOrThrow("change_rate")),cursor.getLong(cursor.getColumnIndexOrThrow("volume")),cursor.getLong(cursor.getColumnIndexOrThrow("trading_value")),cursor.getLong(cursor.getColumnIndexOrThrow("market_cap")),cursor.getLong(cursor.getColumnIndexOrThrow("today_high")),cursor.getLong(cursor.getColumnIndexOrThrow("today_low")),cursor.getDouble(cursor.getColumnIndexOrThrow("score")),cursor.getString(cursor.getColumnIndexOrThrow("bucket")),cursor.getString(cursor.getColumnIndexOrThrow("reason")),cursor.getString(cursor.getColumnIndexOrThrow("sector")),cursor.getString(cursor.getColumnIndexOrThrow("listing_market"))));}finally{cursor.close();} return result; }
    public final synchronized boolean isWatchlisted(String ticker){Cursor c=getReadableDatabase().query("watchlist",new String[]{"ticker"},"ticker=?",new String[]{ticker},null,null,null,"1"); try{return c.moveToFirst();}finally{c.close();}}
    /**
     * REPLACE on the ticker key overwrites the whole row and resets added_at, so re-adding a
     * ticker moves it to the top of loadWatchlist.
     */
    public final synchronized void upsertWatchlistEntry(ScanResult item){ContentValues v=new ContentValues();v.put("ticker",item.ticker);v.put("name",item.name);v.put("sector",item.sector);v.put("listing_market",item.listingMarket);v.put("price",item.price);v.put("change_rate",item.changeRate);v.put("volume",item.volume);v.put("trading_value",item.tradingValue);v.put("market_cap",item.marketCap);v.put("today_high",item.todayHighPrice);v.put("today_low",item.todayLowPrice);v.put("score",item.score);v.put("bucket",item.bucket);v.put("reason",item.reason);v.put("added_at",System.currentTimeMillis());getWritableDatabase().insertWithOnConflict("watchlist",null,v,SQLiteDatabase.CONFLICT_REPLACE);}

    /**
     * A negative price is stored as 0, while high and low are written only when positive, so a
     * zero keeps the stored value. A ticker not in the watchlist updates no row.
     */
    public final synchronized void updateWatchlistPrice(String ticker,long price,double changeRate,long high,long low){ContentValues v=new ContentValues();v.put("price",Math.max(0,price));v.put("change_rate",changeRate);if(high>0)v.put("today_high",high);if(low>0)v.put("today_low",low);getWritableDatabase().update("watchlist",v,"ticker=?",new String[]{ticker});}

    /**
     * All three values are rejected together: any negative volume or trading value, or a market
     * cap of 0 or less, skips the update. A zero volume is still accepted.
     */
    public final synchronized void updateWatchlistVolume(String ticker,long volume,long value,long marketCap){
        if(volume<0||value<0||marketCap<=0)return;
        ContentValues values=new ContentValues(); values.put("volume",volume); values.put("trading_value",value); values.put("market_cap",marketCap);
        getWritableDatabase().update("watchlist",values,"ticker=?",new String[]{ticker});
    }

    /**
     * Looks only in scan_result, so a ticker that is only on the watchlist yields an empty sector;
     * a null or blank ticker returns empty without a query.
     */
    public final synchronized String getSector(String ticker) {
        if (ticker == null || ticker.trim().isEmpty()) return "";
        Cursor cursor = getReadableDatabase().query("scan_result", new String[]{"sector"}, "ticker=?", new String[]{ticker.trim()}, null, null, null, "1");
        try { return cursor.moveToFirst() ? cursor.getString(0) : ""; } finally { cursor.close(); }
    }

    /**
     * Returns a cached factor snapshot only while it is fresh: missing rows, non-positive or
     * future times, ages past seven days (604,800,000 ms), unparsable payloads and snapshots that
     * are not ready all give null. Any exception, including one from the query, also gives null.
     */
    public final synchronized TechnicalSnapshot loadCandidateFactor(String ticker) {
        if (ticker == null || ticker.trim().isEmpty()) return null;
        try {
            Cursor cursor = getReadableDatabase().query("candidate_factor_cache", new String[]{"payload", "updated_at"}, "ticker=?", new String[]{ticker.trim()}, null, null, null, "1");
            try {
                if (!cursor.moveToFirst()) return null;
                long updatedAt = cursor.getLong(1);
                long age = System.currentTimeMillis() - updatedAt;
                if (updatedAt <= 0 || age < 0 || age > 7L * 24L * 60L * 60_000L) return null;
                TechnicalSnapshot snapshot = TechnicalSnapshot.fromJson(cursor.getString(0));
                // A snapshot without its own time takes the row's updated_at before the readiness
                // check.
                if (snapshot != null && snapshot.updatedAt <= 0) snapshot.updatedAt = updatedAt;
                return snapshot != null && snapshot.isReady() ? snapshot : null;
            } finally { cursor.close(); }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Merges cache save times with recorded refresh attempts per ticker and keeps the later one.
     * For example, a cache time of 100 and an attempt at 250 give 250; an attempt with no cache
     * row is used alone.
     */
    public final synchronized HashMap<String, Long> loadFactorRefreshTimes() {
        HashMap<String, Long> result = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ticker,updated_at FROM candidate_factor_cache", null);
        try { while (cursor.moveToNext()) result.put(cursor.getString(0), cursor.getLong(1)); } finally { cursor.close(); }
        cursor = getReadableDatabase().rawQuery("SELECT state_key,state_value FROM app_state WHERE state_key LIKE 'factor_refresh_attempt_%'", null);
        try { while (cursor.moveToNext()) {
            // 23 is the length of the factor_refresh_attempt_ prefix, so the rest of the key is
            // the ticker.
            String ticker = cursor.getString(0).substring(23);
            // A non-numeric attempt value is skipped, leaving the cache time or no entry.
            try { result.put(ticker, Math.max(result.getOrDefault(ticker, 0L), Long.parseLong(cursor.getString(1)))); } catch (NumberFormatException ignored) { }
        }} finally { cursor.close(); }
        return result;
    }

    /**
     * Null snapshots and blank tickers are ignored; the ticker is trimmed so it matches the
     * trimmed lookup in loadCandidateFactor. REPLACE keeps one row per ticker.
     */
    public final synchronized void saveCandidateFactor(TechnicalSnapshot snapshot, String ticker) {
        if (ticker == null || ticker.trim().isEmpty() || snapshot == null) return;
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ticker", ticker.trim()); values.put("payload", snapshot.toJson().toString());
        // The snapshot's own time is kept when positive, so loadCandidateFactor measures age from
        // when the factors were computed rather than when they were saved.
        values.put("updated_at", snapshot.updatedAt > 0 ? snapshot.updatedAt : System.currentTimeMillis());
        database.insertWithOnConflict("candidate_factor_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Wraps the per-ticker saves in one transaction; calling the synchronized saveCandidateFactor
     * from here re-enters the lock this method already holds.
     */
    public final synchronized void saveFactorCache(HashMap<String, TechnicalSnapshot> snapshots) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try { for (Map.Entry<String, TechnicalSnapshot> entry : snapshots.entrySet()) saveCandidateFactor(entry.getValue(), entry.getKey()); database.setTransactionSuccessful(); }
        finally { database.endTransaction(); }
    }

    /**
     * Deletes stage keys last updated before the cutoff whose ticker is not in activeTickers. The
     * ticker is what follows the matched prefix, with buy_stage_price_ tested before buy_stage_
     * because both match; a key matching none of the listed prefixes maps to an empty ticker.
     */
    public final synchronized void pruneStaleAppState(HashSet<String> activeTickers, long before){ArrayList<String> stale=new ArrayList<>();Cursor c=getReadableDatabase().rawQuery("SELECT state_key FROM app_state WHERE (state_key LIKE 'buy_stage_%' OR state_key LIKE 'sell_stage_%' OR state_key LIKE 'stop_stage_%' OR state_key LIKE 'stop_base_qty_%' OR state_key LIKE 'stop_partial_%') AND updated_at<?",new String[]{String.valueOf(before)});try{while(c.moveToNext()){String k=c.getString(0);String t=k.startsWith("buy_stage_price_")?k.substring(16):k.startsWith("buy_stage_")?k.substring(10):k.startsWith("sell_stage_")?k.substring(11):k.startsWith("stop_stage_")?k.substring(11):k.startsWith("stop_base_qty_")?k.substring(14):k.startsWith("stop_partial_1_")?k.substring(15):k.startsWith("stop_partial_2_")?k.substring(15):"";if(!activeTickers.contains(t))stale.add(k);}}finally{c.close();}SQLiteDatabase db=getWritableDatabase();for(String k:stale)db.delete("app_state","state_key=?",new String[]{k});}

    public static void addColumnIfMissing(SQLiteDatabase db,String table,String column,String type){Cursor c=db.rawQuery("PRAGMA table_info("+table+")",null);boolean exists=false;try{int nameIndex=c.getColumnIndex("name");while(c.moveToNext()){if(nameIndex>=0&&column.equalsIgnoreCase(c.getString(nameIndex))){exists=true;break;}}}finally{c.close();}if(!exists)db.execSQL("ALTER TABLE "+table+" ADD COLUMN "+column+" "+type);}

    /**
     * Public entry to putAppState using the writable handle, with no transaction of its own.
     */
    public final synchronized void putState(String key, String value) {
        putAppState(getWritableDatabase(), key, value);
    }

    /**
     * Upserts the broker's executions in one transaction, then rebuilds realized trades when
     * holdings are given. Stored exit reasons and stored price data are read first so that a
     * resync carrying blanks does not erase them.
     */
    public final void syncBrokerExecutions(String broker, List<BrokerExecution> executions, List<Position> holdings) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            HashMap<String,String> orderExitReasons = new HashMap<>();
            HashMap<String,long[]> costBasisByKey = new HashMap<>();
            // stored exit reasons and prices are read before any row is replaced
            for (BrokerExecution execution : executions) {
                // The stored row must match on key, broker, order number, date, ticker and side
                // for its values to be reused.
                Cursor existingReason = database.rawQuery("SELECT exit_reason,quantity,price,amount FROM broker_execution WHERE execution_key=? AND broker=? AND broker_order_no=? AND trade_date=? AND ticker=? AND side=?",new String[]{execution.executionKey,broker,execution.brokerOrderNumber,execution.tradeDate,execution.ticker,execution.side});
                try { if (existingReason.moveToFirst()) {
                    if ("매도".equals(execution.side)) orderExitReasons.put(execution.executionKey, existingReason.getString(0));
                    // Stored price and amount are kept only when the stored quantity equals the
                    // incoming positive quantity, so a changed fill count does not inherit old
                    // totals.
                    if (existingReason.getLong(1) == execution.quantity && execution.quantity > 0) costBasisByKey.put(execution.executionKey,new long[]{existingReason.getLong(2),existingReason.getLong(3)});
                } } finally { existingReason.close(); }
            }
            long now = System.currentTimeMillis();
            for (BrokerExecution execution : executions) {
                ContentValues values = new ContentValues();
                values.put("execution_key", execution.executionKey); values.put("broker", broker); values.put("broker_order_no", execution.brokerOrderNumber); values.put("trade_date", execution.tradeDate);
                values.put("trade_time", execution.tradeTime); values.put("ticker", execution.ticker); values.put("name", execution.name); values.put("sector", execution.sector);
                values.put("side", execution.side); values.put("quantity", execution.quantity);
                long[] snapshotCost = costBasisByKey.get(execution.executionKey);
                // The incoming price wins when positive or when nothing was stored; otherwise
                // BrokerExecution.normalizedUnitPrice is given the quantity with the stored price
                // and amount.
                long effectivePrice = execution.price > 0 || snapshotCost == null ? execution.price : BrokerExecution.normalizedUnitPrice(execution.quantity, snapshotCost[0], snapshotCost[1]);
                values.put("price", effectivePrice);
                // The stored amount is reused only when both the incoming price and the incoming
                // amount are non-positive and a stored pair exists.
                values.put("amount", execution.price <= 0 && snapshotCost != null && execution.amount <= 0 ? snapshotCost[1] : execution.amount); values.put("remaining_quantity", execution.remainingQuantity);
                String orderNumber = execution.brokerOrderNumber;
                String source = "외부/미분류";
                if (orderNumber != null && !orderNumber.isEmpty()) {
                    // The newest audit row for this broker and order number supplies the source;
                    // without an order number or a match, the fixed label above stays.
                    Cursor sourceCursor = database.rawQuery("SELECT source FROM order_audit WHERE broker=? AND broker_order_no=? ORDER BY updated_at DESC LIMIT 1", new String[]{broker, orderNumber});
                    try { if (sourceCursor.moveToFirst()) source = sourceCursor.getString(0); } finally { sourceCursor.close(); }
                }
                values.put("source", source);
                String exitReason = "";
                if ("매도".equals(execution.side)) {
                    // A non-empty stored reason wins over the reason carried by the execution, and
                    // resolveExitReason only consults audit rows when both are empty.
                    String storedReason = orderExitReasons.getOrDefault(execution.executionKey,"").isEmpty() ? execution.exitReason : orderExitReasons.get(execution.executionKey);
                    exitReason = resolveExitReason(database, broker, execution.brokerOrderNumber, execution.tradeDate, execution.ticker, storedReason);
                }
                values.put("exit_reason", exitReason);
                values.put("synced_at", now);
                // REPLACE on (broker, execution_key) makes repeated syncs of the same execution
                // overwrite one row.
                database.insertWithOnConflict("broker_execution", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            putAppState(database, "last_execution_sync_at", String.valueOf(now)); database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        // The rebuild runs after this transaction commits, so realized trades are derived from the
        // rows just written.
        if (holdings != null) rebuildRealizedTrades(holdings, broker);
    }

    /**
     * Recomputes realized trades for one broker from scratch: deletes its rows, reloads its
     * executions chronologically, adds sell cost snapshots and stores what
     * CommonUtil.computeRealizedTrades returns. A failure during insertion rolls back the delete
     * too, leaving the previous rows.
     */
    public final synchronized void rebuildRealizedTrades(List<Position> holdings, String broker) {
        SQLiteDatabase database=getWritableDatabase(); database.beginTransaction();
        try {
            database.delete("realized_trade","broker=?",new String[]{broker});
            ArrayList<BrokerExecution> executions=new ArrayList<>();
            // Executions with zero quantity or with both price and amount non-positive are left
            // out; trade_date, trade_time and execution_key order the rest, and each sell's exit
            // reason is resolved on the way in.
            Cursor cursor=database.rawQuery("SELECT execution_key,broker_order_no,trade_date,trade_time,ticker,name,sector,side,quantity,price,amount,source,exit_reason FROM broker_execution WHERE broker=? AND quantity>0 AND (price>0 OR amount>0) ORDER BY trade_date,trade_time,execution_key",new String[]{broker});
            try{while(cursor.moveToNext())executions.add(new BrokerExecution(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getLong(8),cursor.getLong(9),cursor.getLong(10),0,cursor.getString(11),"매도".equals(cursor.getString(7))?resolveExitReason(database,broker,cursor.getString(1),cursor.getString(2),cursor.getString(4),cursor.getString(12)):""));}finally{cursor.close();}
            HashMap<String,Long> sellSnapshots=new HashMap<>();
            // Snapshots are keyed by broker order number, so only those linked by
            // setSellSnapshotOrderNo and with a positive average price are used; a later row with
            // the same number overwrites an earlier one in the map.
            cursor=database.rawQuery("SELECT broker_order_no,average_price FROM sell_cost_snapshot WHERE broker=? AND broker_order_no<>'' AND average_price>0",new String[]{broker});
            try{while(cursor.moveToNext())sellSnapshots.put(cursor.getString(0),cursor.getLong(1));}finally{cursor.close();}
            RealizedTrades result=CommonUtil.computeRealizedTrades(executions,holdings,sellSnapshots);
            for(Object entry:result.trades){RealizedTradeRecord trade=(RealizedTradeRecord)entry;ContentValues values=new ContentValues();values.put("broker",broker);values.put("sell_execution_key",trade.sellExecutionKey);values.put("trade_date",trade.tradeDate);values.put("trade_time",trade.tradeTime);values.put("ticker",trade.ticker);values.put("name",trade.name);values.put("sector",trade.sector);values.put("quantity",trade.quantity);values.put("buy_price",trade.buyPrice);values.put("sell_price",trade.sellPrice);values.put("profit_loss",trade.profitLoss);values.put("return_rate",trade.returnRate);values.put("holding_since",trade.holdingSince);values.put("source",trade.source);values.put("exit_reason",trade.exitReason);database.insertOrThrow("realized_trade",null,values);}
            // result.unmatchedSells is stored per broker under this key.
            putAppState(database,"performance_unmatched_sells_"+broker,String.valueOf(result.unmatchedSells)); database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * period is passed through to the report but does not pick the dates: null bounds default to
     * today in Asia/Seoul and reversed bounds are swapped. net equals the realized sum.
     */
    public final synchronized PerformanceReport loadPerformanceReport(String broker, PerformanceReport.Period period, LocalDate customStart, LocalDate customEnd, PerformanceReport.BucketUnit bucketUnit) {
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul")); LocalDate start = customStart != null ? customStart : today; LocalDate end = customEnd != null ? customEnd : today; if (start.isAfter(end)) { LocalDate swap = start; start = end; end = swap; }
        // Bounds use the eight-digit yyyyMMdd form, so BETWEEN compares them as strings against
        // trade_date stored in the same form.
        String startKey = start.format(DateTimeFormatter.BASIC_ISO_DATE); String endKey = end.format(DateTimeFormatter.BASIC_ISO_DATE); long realized=0; long profit=0; long loss=0; int wins=0; int losses=0; int realizedCount=0;
        // One pass gives net, gain and loss sums plus win, loss and total counts. For example,
        // trades of +500, -200 and 0 give 300, 500, -200, 1, 1 and 3; break-even trades count only
        // in the total.
        Cursor cursor=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(profit_loss),0),COALESCE(SUM(CASE WHEN profit_loss>0 THEN profit_loss ELSE 0 END),0),COALESCE(SUM(CASE WHEN profit_loss<0 THEN profit_loss ELSE 0 END),0),COALESCE(SUM(CASE WHEN profit_loss>0 THEN 1 ELSE 0 END),0),COALESCE(SUM(CASE WHEN profit_loss<0 THEN 1 ELSE 0 END),0),COUNT(*) FROM realized_trade WHERE broker=? AND trade_date BETWEEN ? AND ?",new String[]{broker,startKey,endKey});
        try{if(cursor.moveToFirst()){realized=cursor.getLong(0);profit=cursor.getLong(1);loss=cursor.getLong(2);wins=cursor.getInt(3);losses=cursor.getInt(4);realizedCount=cursor.getInt(5);}}finally{cursor.close();}
        ArrayList<PerformanceReport.Breakdown> tickers = queryBreakdown("SELECT name||'  '||ticker,SUM(profit_loss),COUNT(*) FROM realized_trade WHERE broker=? AND trade_date BETWEEN ? AND ? GROUP BY ticker,name ORDER BY SUM(profit_loss) ASC", broker, startKey, endKey);
        ArrayList<PerformanceReport.Breakdown> sectors = queryBreakdown("SELECT sector,SUM(profit_loss),COUNT(*) FROM realized_trade WHERE broker=? AND trade_date BETWEEN ? AND ? GROUP BY sector ORDER BY SUM(profit_loss) ASC", broker, startKey, endKey);
        ArrayList<PerformanceReport.Trade> trades = new ArrayList<>();
        // The LEFT JOIN only adds the sell's broker order number; a realized row without a
        // matching execution still appears with a null number.
        cursor=getReadableDatabase().rawQuery("SELECT r.trade_date,r.trade_time,r.ticker,r.name,r.sector,r.quantity,r.buy_price,r.sell_price,r.profit_loss,r.return_rate,r.exit_reason,e.broker_order_no FROM realized_trade r LEFT JOIN broker_execution e ON e.broker=r.broker AND e.execution_key=r.sell_execution_key WHERE r.broker=? AND r.trade_date BETWEEN ? AND ? ORDER BY r.trade_date DESC,r.trade_time DESC LIMIT 500",new String[]{broker,startKey,endKey});
        // The label follows the sign of profit_loss, and describeOrderOrigin runs one audit query
        // per row.
        try{while(cursor.moveToNext())trades.add(new PerformanceReport.Trade(formatTimestamp(cursor.getString(0),cursor.getString(1)),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getLong(5),cursor.getLong(6),cursor.getLong(7),cursor.getLong(8),cursor.getDouble(9),true,cursor.getLong(8)<0?"손실 실현":cursor.getLong(8)>0?"수익 실현":"본전",cursor.getString(10),describeOrderOrigin(broker,cursor.getString(11),cursor.getString(0),cursor.getString(2),"매도")));}finally{cursor.close();}
        // Pending sells are added after the realized rows, the combined list is sorted with
        // PortfolioTargetComparator and cut back to 500, so pending rows can push realized ones
        // out.
        int pending=addPendingSellTrades(broker,startKey,endKey,trades); trades.sort(new PortfolioTargetComparator(4)); if(trades.size()>500)trades=new ArrayList<>(trades.subList(0,500)); long net=realized;
        PerformanceReport.BucketUnit unit=bucketUnit==null?PerformanceReport.BucketUnit.NONE:bucketUnit;
        ArrayList<PerformanceReport.Bucket> buckets=queryPerformanceBuckets(broker,start,end,unit);
        return new PerformanceReport(period,start.toString(),end.toString(),net,profit,loss,wins,losses,realizedCount,pending,tickers,sectors,trades,unit,buckets);
    }

    /**
     * sql must contain exactly three placeholders, bound in order as broker, start and end.
     */
    public final ArrayList<PerformanceReport.Breakdown> queryBreakdown(String sql, String broker, String start, String end) {
        ArrayList<PerformanceReport.Breakdown> result = new ArrayList<>(); Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{broker, start, end});
        try { while (cursor.moveToNext()) result.add(new PerformanceReport.Breakdown(cursor.getString(0), cursor.getLong(1), cursor.getInt(2))); } finally { cursor.close(); }
        return result;
    }

    /**
     * Walks the range one bucket at a time with a sum and count query per bucket; NONE returns an
     * empty list. The loop relies on PerformanceReport.bucketEnd returning a day no earlier than
     * its start, since the next bucket begins the day after it.
     */
    public final ArrayList<PerformanceReport.Bucket> queryPerformanceBuckets(String broker, LocalDate start,
            LocalDate end, PerformanceReport.BucketUnit bucketUnit) {
        ArrayList<PerformanceReport.Bucket> result = new ArrayList<>();
        if (bucketUnit == PerformanceReport.BucketUnit.NONE) return result;
        DateTimeFormatter keyFormatter = DateTimeFormatter.BASIC_ISO_DATE;
        // Labels include the year only when the range spans more than one calendar year.
        boolean includeYear = start.getYear() != end.getYear();
        for (LocalDate cursor = start; !cursor.isAfter(end);) {
            LocalDate bucketEnd = PerformanceReport.bucketEnd(bucketUnit, cursor, end);
            String key = cursor.format(keyFormatter);
            String bucketEndKey = bucketEnd.format(keyFormatter);
            long realized = 0;
            int count = 0;
            Cursor bucketCursor = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(profit_loss),0),COUNT(*) FROM realized_trade WHERE broker=? AND trade_date BETWEEN ? AND ?", new String[]{broker, key, bucketEndKey});
            try { if (bucketCursor.moveToFirst()) { realized = bucketCursor.getLong(0); count = bucketCursor.getInt(1); } } finally { bucketCursor.close(); }
            result.add(new PerformanceReport.Bucket(PerformanceReport.bucketLabel(bucketUnit, cursor, includeYear), cursor.toString(), bucketEnd.toString(), realized, count));
            cursor = bucketEnd.plusDays(1);
        }
        return result;
    }

    /**
     * Labels a trade by whether an audit row on this device matches it: a non-rejected audit row
     * for the same broker, order number, ticker and side created within the trade's Asia/Seoul day
     * gives the app label with its source. Missing order numbers, unparsable dates and unknown
     * sides give the unknown label.
     */
    public final synchronized String describeOrderOrigin(String broker, String orderNumber, String tradeDate, String ticker, String side) {
        if (orderNumber == null || orderNumber.isEmpty()) return "출처 미확인";
        long start; try { LocalDate date = LocalDate.parse(tradeDate, DateTimeFormatter.BASIC_ISO_DATE); start = date.atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli(); } catch (RuntimeException error) { return "출처 미확인"; }
        // Executions store the side as Korean text while order_audit stores BUY or SELL, so the
        // side is translated before the query.
        String orderSide = "매수".equals(side) ? "BUY" : "매도".equals(side) ? "SELL" : "";
        if (orderSide.isEmpty()) return "출처 미확인";
        // The window is 86,400,000 ms from local midnight; blocked and rejected attempts are
        // ignored so only submitted orders count.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT source FROM order_audit WHERE broker=? AND broker_order_no=? AND ticker=? AND side=? AND created_at>=? AND created_at<? AND status NOT IN ('BLOCKED','REJECTED','REJECTED_RETRYABLE','REJECTED_TERMINAL') ORDER BY created_at DESC LIMIT 1", new String[]{broker, orderNumber, ticker, orderSide, String.valueOf(start), String.valueOf(start + 86_400_000L)});
        try { return cursor.moveToFirst() ? "이 앱 주문 · " + cursor.getString(0) : "단말기 외 거래 · 이 단말기 주문기록 없음"; } finally { cursor.close(); }
    }

    /**
     * A non-empty snapshot reason wins, trimmed. Otherwise ACCEPTED SELL audit rows for the same
     * broker, order number and ticker on the trade's Asia/Seoul day decide: one reason among them
     * is returned, and two different reasons give empty. For example, rows with reasons A, empty
     * and A give A, while A and B give empty.
     */
    public static String resolveExitReason(SQLiteDatabase database, String broker, String orderNumber, String tradeDate, String ticker, String snapshotReason) {
        if (snapshotReason != null && !snapshotReason.trim().isEmpty()) return snapshotReason.trim();
        if (orderNumber == null || orderNumber.isEmpty() || tradeDate == null) return "";
        long start; long end;
        // The day runs from local midnight to the next local midnight; an unparsable date returns
        // empty instead of throwing.
        try { LocalDate date = LocalDate.parse(tradeDate, DateTimeFormatter.BASIC_ISO_DATE); start = date.atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli(); end = date.plusDays(1).atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli(); } catch (java.time.DateTimeException exception) { return ""; }
        String reason = "";
        Cursor cursor = database.rawQuery("SELECT exit_reason,source FROM order_audit WHERE broker=? AND broker_order_no=? AND ticker=? AND side='SELL' AND status='ACCEPTED' AND created_at>=? AND created_at<?", new String[]{broker, orderNumber, ticker, String.valueOf(start), String.valueOf(end)});
        try { while (cursor.moveToNext()) {
            // An audit row without its own exit reason falls back to the reason TradeExitReason
            // derives from its source text.
            String rowReason = cursor.getString(0).isEmpty() ? TradeExitReason.fromLegacyAuditSource(cursor.getString(1)) : cursor.getString(0);
            if (rowReason.isEmpty()) continue;
            if (!reason.isEmpty() && !reason.equals(rowReason)) return "";
            reason = rowReason;
        } } finally { cursor.close(); }
        return reason;
    }

    /**
     * Shared by onCreate and two upgrade blocks; addColumnIfMissing makes repeat calls harmless,
     * and the index serves the broker, order number, ticker, side and time lookups in
     * resolveExitReason.
     */
    public static void addExitReasonColumns(SQLiteDatabase database) {
        for (String table : Arrays.asList("order_audit", "broker_execution", "realized_trade"))
            addColumnIfMissing(database, table, "exit_reason", "TEXT NOT NULL DEFAULT ''");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_order_audit_exit ON order_audit(broker,broker_order_no,ticker,side,created_at)");
    }

    /**
     * Adds a placeholder trade for each sell in the range whose quantity exceeds what
     * realized_trade has matched to it, and returns how many were added. For example, a sell of 10
     * with 6 matched adds a row of 4 marked as not realized, with zero profit and its exit reason
     * resolved.
     */
    public final int addPendingSellTrades(String broker,String start,String end,ArrayList<PerformanceReport.Trade>trades){int count=0;Cursor c=getReadableDatabase().rawQuery("SELECT e.trade_date,e.trade_time,e.ticker,e.name,e.sector,(e.quantity-COALESCE(r.matched_quantity,0)) AS pending_quantity,e.price,e.source,e.broker_order_no,e.exit_reason FROM broker_execution e LEFT JOIN (SELECT sell_execution_key,SUM(quantity) AS matched_quantity FROM realized_trade WHERE broker=? GROUP BY sell_execution_key) r ON r.sell_execution_key=e.execution_key WHERE e.broker=? AND e.side='매도' AND e.trade_date BETWEEN ? AND ? AND e.quantity>COALESCE(r.matched_quantity,0) ORDER BY e.trade_date DESC,e.trade_time DESC",new String[]{broker,broker,start,end});try{while(c.moveToNext()){long quantity=c.getLong(5);if(quantity<=0)continue;String reason=resolveExitReason(getReadableDatabase(),broker,c.getString(8),c.getString(0),c.getString(2),c.getString(9));trades.add(new PerformanceReport.Trade(formatTimestamp(c.getString(0),c.getString(1)),c.getString(2),c.getString(3),c.getString(4),quantity,0,c.getLong(6),0,0,false,"매도 · 원가 확인 중",reason));count++;}}finally{c.close();}return count;}

    /**
     * Clears per-session planning data in one transaction: scan results, all targets and order
     * plans, and the rebalance and schedule keys in app_state. Executions, audits and realized
     * trades are untouched.
     */
    public final synchronized void clearSessionData() {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            db.delete("scan_result", null, null); db.delete("portfolio_target", null, null); db.delete("order_plan", null, null);
            db.delete("app_state", "state_key IN ('last_rebalance_planned_at','last_rebalance_submitted_at','last_rebalance_completed_at','rebalance_active_ledger','rebalance_active_batch','rebalance_execution_status')", null);
            // Two prefixes times six suffixes remove twelve schedule keys by exact name.
            for(String schedulePrefix:Arrays.asList("schedule_operation","schedule_intraday"))for(String suffix:Arrays.asList("_execution_run_id","_status","_detail","_planned_at","_completed_at","_last_at"))db.delete("app_state","state_key=?",new String[]{schedulePrefix+suffix});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Removes one broker's rows from the execution, trade, cost, audit, policy, rebalance and
     * schedule tables in one transaction; rebalance and schedule tables hold the broker in their
     * ledger column. app_state, trade_notification and order_plan rows are not touched here.
     */
    public final synchronized void deleteBrokerData(String broker) {
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{
            db.delete("broker_execution","broker=?",new String[]{broker}); db.delete("realized_trade","broker=?",new String[]{broker});
            db.delete("position_cost_basis","broker=?",new String[]{broker}); db.delete("sell_cost_snapshot","broker=?",new String[]{broker});
            db.delete("order_audit","broker=?",new String[]{broker}); db.delete("entry_decision","broker=?",new String[]{broker});
            db.delete("holding_policy","broker=?",new String[]{broker}); db.delete("rebalance_intent","ledger=?",new String[]{broker});
            // Child rows go first, since the subquery finds them through scheduled_execution rows
            // that are deleted next.
            db.delete("scheduled_execution_order", "run_id IN (SELECT run_id FROM scheduled_execution WHERE ledger=?)", new String[]{broker});
            db.delete("scheduled_execution","ledger=?",new String[]{broker}); db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }

    /**
     * Uses the fixed message about switching from automatic to manual selling as the cancel
     * reason.
     */
    public final synchronized int cancelWaitingOrders() {
        return cancelWaitingOrders("사용자가 자동운용을 중지하고 수동매도로 전환했습니다.");
    }

    /**
     * Only plans in the three waiting statuses are cancelled; the update count is returned and the
     * rebalance status is recomputed afterwards.
     */
    public final synchronized int cancelWaitingOrders(String reason) {
        ContentValues values=new ContentValues(); values.put("status","취소"); values.put("reason",reason); values.put("updated_at",System.currentTimeMillis());
        int count=getWritableDatabase().update("order_plan",values,"status IN ('대기','조건대기','보류')",null); TradeUtils.refreshRebalanceStatus(getWritableDatabase()); return count;
    }

    /**
     * Returns an empty string for a missing key as well as for an empty stored value.
     */
    public final synchronized String getAppState(String key) {
        Cursor cursor = getReadableDatabase().query("app_state", new String[]{"state_value"}, "state_key=?", new String[]{key}, null, null, null);
        try { return cursor.moveToFirst() ? cursor.getString(0) : ""; } finally { cursor.close(); }
    }

    /**
     * Missing or non-numeric values read as stage 0.
     */
    public final synchronized int getStageState(String prefix, String ticker) {
        try { return Integer.parseInt(getAppState(prefix + "_" + ticker)); } catch (Exception e) { return 0; }
    }

    /**
     * Acts as a one-time claim: the first call for a key inserts the pending marker and returns
     * true, while later calls hit CONFLICT_IGNORE, get -1 and return false until the key is
     * removed.
     */
    public final synchronized boolean markSendPending(String key) {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        boolean inserted;
        try {
            ContentValues values = new ContentValues(); values.put("state_key", key); values.put("state_value", "전송 결과 미확정"); values.put("updated_at", System.currentTimeMillis());
            inserted = database.insertWithOnConflict("app_state", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L;
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        return inserted;
    }

    /**
     * An empty key is ignored and duplicates are kept at their first notification time.
     */
    public final synchronized void recordNotification(String key) {
        if (key.isEmpty()) return; ContentValues values = new ContentValues(); values.put("execution_key", key); values.put("notified_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("trade_notification", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Lists the broker's executions with positive quantity on one trade date that have no
     * notification row under broker:execution_key, in trade-time order; remaining quantity is read
     * here, unlike in rebuildRealizedTrades.
     */
    public final synchronized ArrayList<BrokerExecution> loadUnnotifiedExecutions(String broker, String tradeDate) {
        ArrayList<BrokerExecution> result = new ArrayList<>(); Cursor cursor = getReadableDatabase().rawQuery("SELECT e.execution_key,e.broker_order_no,e.trade_date,e.trade_time,e.ticker,e.name,e.sector,e.side,e.quantity,e.price,e.amount,e.remaining_quantity,e.source FROM broker_execution e LEFT JOIN trade_notification n ON n.execution_key=(e.broker || ':' || e.execution_key) WHERE e.broker=? AND e.trade_date=? AND e.quantity>0 AND n.execution_key IS NULL ORDER BY e.trade_time,e.execution_key", new String[]{broker, tradeDate});
        try { while (cursor.moveToNext()) result.add(new BrokerExecution(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getLong(9), cursor.getLong(10), cursor.getLong(11), cursor.getString(12))); } finally { cursor.close(); }
        return result;
    }

    /**
     * Lists plans closed without any fill since createdAfter (negative values become 0) that have
     * no notification under plan:item_id:status. The event key returned is that same string, and
     * the ticker stands in for a blank name.
     */
    public final synchronized ArrayList<OrderPlanStatusEvent> loadUnnotifiedStatusEvents(long createdAfter) {
        ArrayList<OrderPlanStatusEvent> events=new ArrayList<>();
        Cursor cursor=getReadableDatabase().rawQuery("SELECT p.item_id,p.ticker,p.name,p.side,p.quantity,p.status FROM order_plan p LEFT JOIN trade_notification n ON n.execution_key=('plan:' || p.item_id || ':' || p.status) WHERE p.status='미체결종료' AND p.updated_at>=? AND n.execution_key IS NULL ORDER BY p.updated_at,p.item_id",new String[]{String.valueOf(Math.max(0,createdAfter))});
        try{while(cursor.moveToNext()){String itemId=cursor.getString(0); String name=cursor.getString(2)==null||cursor.getString(2).isEmpty()?cursor.getString(1):cursor.getString(2); events.add(new OrderPlanStatusEvent("plan:"+itemId+":"+cursor.getString(5),"미체결 종료",cursor.getString(3)+" "+name+" "+cursor.getLong(4)+"주 · 체결수량 0주"));}}finally{cursor.close();}
        return events;
    }

    /**
     * substr compares the prefix literally, so % or _ in the prefix are not wildcards as they
     * would be with LIKE; keys whose value is the fixed cancel-confirmed text do not count.
     */
    public final synchronized boolean hasConfirmedStateWithPrefix(String prefix) {
        Cursor cursor=getReadableDatabase().rawQuery("SELECT 1 FROM app_state WHERE substr(state_key,1,?)=? AND state_value<>? LIMIT 1",new String[]{String.valueOf(prefix.length()),prefix,"취소 확정"});
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    /**
     * Reports whether any audit row for the broker is in SUBMITTING or VERIFYING; with from fixed
     * at 0 the time filter admits any row with a non-negative created_at.
     */
    public final synchronized boolean hasSubmittingOrders(String broker) {
        long from = 0;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM order_audit WHERE broker=? AND status IN ('SUBMITTING','VERIFYING') AND created_at>=? LIMIT 1", new String[]{broker, String.valueOf(from)});
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    public final synchronized boolean hasPendingOrder(String broker, String ticker) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM order_audit WHERE broker=? AND ticker=? AND status IN ('SUBMITTING','VERIFYING') LIMIT 1", new String[]{broker, ticker});
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    /**
     * True when an ACCEPTED audit row with an automatic source prefix matches the record's order
     * number, ticker and side within [from, to). A null execution gives false, and any side other
     * than the Korean sell marker is treated as BUY.
     */
    public final synchronized boolean isAutoTradeOrder(String broker, BrokerOrderRecord record, long from, long to) {
        BrokerExecution execution = record.execution;
        if (execution == null) return false;
        String side = "매도".equals(execution.side) ? "SELL" : "BUY";
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM order_audit WHERE broker=? AND broker_order_no=? AND ticker=? AND side=? AND status='ACCEPTED' AND source LIKE '자동매매%' AND created_at>=? AND created_at<? LIMIT 1", new String[]{broker, execution.brokerOrderNumber, execution.ticker, side, String.valueOf(from), String.valueOf(to)});
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    /**
     * Returns 0 when no holding row exists or its quantity is 0.
     */
    public final synchronized long getHoldingOpenedAt(String broker, String ticker) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT opened_at FROM holding_policy WHERE broker=? AND ticker=? AND quantity>0", new String[]{broker, ticker});
        try { return cursor.moveToFirst() ? cursor.getLong(0) : 0L; } finally { cursor.close(); }
    }

    public final synchronized HorizonTradingPolicy getHorizonPolicy(String broker, String ticker) {
        return RebalanceStore.loadHoldingPolicy(getReadableDatabase(), broker, ticker);
    }

    public final synchronized void saveHorizonPolicies(String broker, List policies, Function<String, HorizonTradingPolicy> context) {
        RebalanceStore.syncHoldingPolicies(getWritableDatabase(), broker, policies, context, System.currentTimeMillis());
    }

    public final synchronized void writeLedger(String broker, List items, long time) {
        AppHelpers.processSellExecutions(getWritableDatabase(), broker, new ArrayList<>(items), time);
    }

    public final synchronized ArrayList reconcilePositions(List positions, String broker) {
        return AppHelpers.applyCapWeights(getWritableDatabase(), broker, positions);
    }

    /**
     * Runs StabilityChecker and stores status, issue count, joined detail and check time. The
     * status key is one of those putAppState logs as a diagnostic event whenever its value
     * changes.
     */
    public final synchronized void checkOperationalStability(String broker, boolean strict) {
        StabilityReport report = StabilityChecker.check(getReadableDatabase(), broker, strict);
        SQLiteDatabase database = getWritableDatabase();
        putAppState(database, "operational_stability_status", report.issues.isEmpty() ? "정상" : "오류");
        putAppState(database, "operational_stability_issue_count", String.valueOf(report.issues.size()));
        ArrayList issues = report.issues;
        putAppState(database, "operational_stability_detail", issues.isEmpty() ? "운용 상태 일치" : String.join(" | ", issues));
        putAppState(database, "operational_stability_checked_at", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Each call appends one RUNTIME event and removes RUNTIME events older than seven days; other
     * categories are left to the 90-day pruning in putAppState.
     */
    public final synchronized void recordRuntimeEvent(String eventKey, String message) {
        long now = System.currentTimeMillis();
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues(); values.put("category", "RUNTIME"); values.put("event_key", eventKey); values.put("message", message); values.put("created_at", now);
        database.insertOrThrow("diagnostic_event", null, values);
        database.delete("diagnostic_event", "category='RUNTIME' AND created_at<?", new String[]{String.valueOf(now - 7L * 24L * 60L * 60_000L)});
    }

    /**
     * The payload is stamped by ExecutionProvenance before insertion; a RuntimeException from
     * either step is logged and swallowed, so a diagnostic failure never reaches the caller.
     */
    public final synchronized void recordPlanDiagnostic(String eventKey, JSONObject payload) {
        try {
            ContentValues values = new ContentValues(); values.put("category", "PLAN"); values.put("event_key", eventKey); values.put("message", ExecutionProvenance.attach(payload).toString()); values.put("created_at", System.currentTimeMillis());
            getWritableDatabase().insertOrThrow("diagnostic_event", null, values);
        } catch (RuntimeException e) { Log.w("AVS", "Execution diagnostic unavailable"); }
    }

    /**
     * Upserts one audit row per request id while keeping its original created_at and the first
     * non-empty exit reason, then records an order_provenance diagnostic. For example, a reason
     * given on the first call survives later calls with a different or empty reason.
     */
    public final synchronized void recordOrderAudit(String requestId, String broker, String side, String ticker, long quantity, long price, String orderType, String environment, String status, String brokerOrderNo, String message, String source, String exitReason) {
        long now = System.currentTimeMillis();
        String reason = exitReason == null ? "" : exitReason.trim();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT created_at,exit_reason FROM order_audit WHERE request_id=?", new String[]{requestId});
        long createdAt;
        try { if (cursor.moveToFirst()) { createdAt = cursor.getLong(0); if (!cursor.getString(1).isEmpty()) reason = cursor.getString(1); } else createdAt = now; } finally { cursor.close(); }
        ContentValues values = new ContentValues();
        values.put("request_id", requestId); values.put("broker", broker); values.put("side", side); values.put("ticker", ticker); values.put("quantity", quantity); values.put("price", price);
        // An empty source is stored as the fixed manual label, matching the column default.
        values.put("order_type", orderType); values.put("environment", environment); values.put("source", source.isEmpty() ? "수동" : source); values.put("status", status);
        values.put("broker_order_no", brokerOrderNo == null ? "" : brokerOrderNo); values.put("message", message == null ? "" : message);
        // Only SELL rows keep an exit reason; other sides are stored with an empty one.
        values.put("exit_reason", "SELL".equals(side) ? reason : ""); values.put("created_at", createdAt); values.put("updated_at", now);
        database.insertWithOnConflict("order_audit", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        try {
            // The provenance event carries the audit status as its phase, and the models chosen
            // depend on whether the environment is VIRTUAL; a JSONException is only logged.
            recordPlanDiagnostic("order_provenance", new JSONObject().put("request_id", requestId).put("broker_order_id", brokerOrderNo).put("ledger", broker).put("ticker", ticker)
                    .put("side", side).put("phase", status).put("observed_at", now).put("quantity", quantity)
                    .put("price", price).put("environment", environment).put("source", source).put("exit_reason", reason)
                    .put("execution_model", ExecutionProvenance.executionModel("VIRTUAL".equals(environment)))
                    .put("cost_model", "VIRTUAL".equals(environment) ? "UNMODELED" : "BROKER_REPORTED_UNVERIFIED"));
        } catch (JSONException e) { Log.w("AVS", "Order provenance unavailable"); }
    }

    /**
     * Null reason and broker order id are stored as empty strings; the rebalance status is
     * recomputed after each update.
     */
    public final synchronized void updateOrderPlanStatus(String itemId, String status, String reason, String brokerOrderId) {
        ContentValues values = new ContentValues(); values.put("status", status); values.put("reason", reason == null ? "" : reason); values.put("broker_order_id", brokerOrderId == null ? "" : brokerOrderId); values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("order_plan", values, "item_id=?", new String[]{itemId});
        TradeUtils.refreshRebalanceStatus(getWritableDatabase());
    }

    public final synchronized void refreshRebalanceStatus() {
        TradeUtils.refreshRebalanceStatus(getWritableDatabase());
    }

    /**
     * Marks one broker order as cancelled in a single transaction: zeroes remaining quantity on
     * its executions, settles fills for the linked plan items, then cancels the automatic audit
     * rows and the plan items still open. A record without an execution is ignored.
     */
    public final synchronized void markOrderCancelled(String broker, BrokerOrderRecord record, String reason) {
        if (record.execution == null) return;
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            ContentValues remaining = new ContentValues(); remaining.put("remaining_quantity", 0);
            BrokerExecution execution = record.execution;
            database.update("broker_execution", remaining, "broker=? AND broker_order_no=? AND ticker=? AND side=? AND trade_date=?", new String[]{broker, execution.brokerOrderNumber, execution.ticker, execution.side, execution.tradeDate});
            ArrayList<String> itemIds = new ArrayList<>();
            // created_at milliseconds are turned into a yyyyMMdd date nine hours ahead of UTC so
            // they compare with trade_date.
            Cursor cursor = database.rawQuery("SELECT item_id FROM order_plan WHERE broker_order_id=? AND ticker=? AND side=? AND strftime('%Y%m%d',created_at/1000,'unixepoch','+9 hours')=? AND status IN ('주문준비','주문접수','부분체결','확인중')", new String[]{execution.brokerOrderNumber, execution.ticker, execution.side, execution.tradeDate});
            try { while (cursor.moveToNext()) itemIds.add(cursor.getString(0)); } finally { cursor.close(); }
            // Fills are settled before cancelling, so items reconciled to a filled or
            // partly-filled-closed status drop out of the cancel update below and keep that
            // status.
            for (String itemId : itemIds) reconcilePlanFills(broker, itemId);
            ContentValues audit = new ContentValues(); audit.put("status", "CANCELLED"); audit.put("message", reason); audit.put("updated_at", now);
            // Only audit rows whose source has the automatic prefix are cancelled; the side is
            // translated to BUY or SELL to match order_audit.
            database.update("order_audit", audit, "broker=? AND broker_order_no=? AND ticker=? AND side=? AND strftime('%Y%m%d',created_at/1000,'unixepoch','+9 hours')=? AND source LIKE '자동매매%'", new String[]{broker, execution.brokerOrderNumber, execution.ticker, "매도".equals(execution.side) ? "SELL" : "BUY", record.execution.tradeDate});
            ContentValues plan = new ContentValues(); plan.put("status", "취소"); plan.put("reason", reason); plan.put("updated_at", now);
            // Items closed as unfilled are also switched to the cancelled status here, unlike the
            // fill statuses set by reconcilePlanFills.
            for (String itemId : itemIds) database.update("order_plan", plan, "item_id=? AND status IN ('주문준비','주문접수','부분체결','확인중','미체결종료')", new String[]{itemId});
            TradeUtils.refreshRebalanceStatus(database);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * An empty item id makes the reconcile query's (?='' OR p.item_id=?) test true for every plan.
     */
    public final synchronized void reconcileAllPlanFills(String broker) {
        reconcilePlanFills(broker, "");
    }

    /**
     * Matches open plans that have a broker order id to the broker's executions for the same
     * order, ticker, side and day, then updates each plan's status and the stage keys in
     * app_state. Reading happens before the transaction, and the writes run inside it.
     */
    public final synchronized void reconcilePlanFills(String broker, String itemId) {
        SQLiteDatabase database = getWritableDatabase();
        ArrayList<PlanFill> fills = new ArrayList<>();
        // Per plan it sums filled quantity, takes the smallest remaining quantity and a
        // quantity-weighted price. For example, 10 at 1,000 and 5 at 1,300 give 15 filled and
        // 16,500 / 15 = 1,100; MAX(1, ...) keeps a zero sum from dividing by zero.
        Cursor cursor = database.rawQuery("SELECT p.item_id,p.ticker,p.side,p.order_stage,p.quantity,SUM(e.quantity),MIN(e.remaining_quantity),SUM(e.quantity*e.price)/MAX(1,SUM(e.quantity)) FROM order_plan p JOIN broker_execution e ON e.broker=? AND e.broker_order_no=p.broker_order_id AND e.ticker=p.ticker AND e.side=p.side AND e.trade_date=strftime('%Y%m%d',p.created_at/1000,'unixepoch','+9 hours') WHERE p.broker_order_id<>'' AND p.status IN ('주문준비','주문접수','부분체결','확인중') AND (?='' OR p.item_id=?) GROUP BY p.item_id,p.ticker,p.side,p.order_stage,p.quantity", new String[]{broker, itemId, itemId});
        try { while (cursor.moveToNext()) fills.add(new PlanFill(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), cursor.getLong(7))); } finally { cursor.close(); }
        database.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (PlanFill fill : fills) {
                // A plan with nothing filled is closed as unfilled only when no remaining quantity
                // is open; otherwise it is left as it is.
                if (fill.filledQuantity <= 0L) {
                    if (fill.remainingQuantity <= 0L) {
                        ContentValues values = new ContentValues(); values.put("status", "미체결종료"); values.put("reason", "증권사 체결수량 0주 · 미체결 잔량 없음"); values.put("updated_at", now);
                        database.update("order_plan", values, "item_id=?", new String[]{fill.itemId});
                    }
                    continue;
                }
                ContentValues values = new ContentValues();
                // With nothing remaining, the plan is complete only if the fill reached the
                // planned quantity. For example, 6 filled of 10 planned with 0 remaining closes as
                // partly filled, with a reason naming both counts.
                boolean complete = fill.remainingQuantity == 0L && fill.filledQuantity >= fill.plannedQuantity;
                values.put("status", fill.remainingQuantity > 0L ? "부분체결" : complete ? "체결" : "부분체결종료");
                if (!complete && fill.remainingQuantity == 0L) values.put("reason", "계획 " + fill.plannedQuantity + "주 중 " + fill.filledQuantity + "주 체결 · 잔여 단계 재계산");
                values.put("updated_at", now);
                database.update("order_plan", values, "item_id=?", new String[]{fill.itemId});
                // a partially filled exit adds its filled quantity to the stage's partial counter
                if (fill.remainingQuantity == 0L && !complete && "매도".equals(fill.side) && (fill.orderStage.startsWith("익절") || "손절".equals(fill.orderStage))) {
                    // Take-profit stages map 익절3 to 3, 익절2 to 2 and any other 익절 stage to 1. A
                    // stop moves one past the stored stop stage, capped at 2: stored 0 gives 1,
                    // and stored 1 or 2 give 2.
                    int stage = fill.orderStage.startsWith("익절") ? "익절3".equals(fill.orderStage) ? 3 : "익절2".equals(fill.orderStage) ? 2 : 1 : Math.min(2, getStageState("stop_stage", fill.ticker) + 1);
                    String key = ("손절".equals(fill.orderStage) ? "stop_partial_" : "sell_partial_") + stage + "_" + fill.ticker;
                    long previous = 0L;
                    // A missing or empty counter reads as 0.
                    try { previous = Long.parseLong(getAppState(key)); } catch (Exception ignored) { }
                    putAppState(database, key, String.valueOf(previous + fill.filledQuantity));
                }
                if (complete) {
                    // A completed buy records its stage (2 for the 2차 stage, else 1) and average
                    // price, and clears every sell and stop stage key for the ticker so exits for
                    // the new position start fresh.
                    if ("매수".equals(fill.side)) {
                        int stage = "2차".equals(fill.orderStage) ? 2 : 1;
                        putAppState(database, "buy_stage_" + fill.ticker, String.valueOf(stage));
                        if (fill.averagePrice > 0L) putAppState(database, "buy_stage_price_" + fill.ticker, String.valueOf(fill.averagePrice));
                        putAppState(database, "sell_stage_" + fill.ticker, "0");
                        putAppState(database, "sell_base_qty_" + fill.ticker, "");
                        putAppState(database, "sell_partial_1_" + fill.ticker, "");
                        putAppState(database, "sell_partial_2_" + fill.ticker, "");
                        putAppState(database, "sell_partial_3_" + fill.ticker, "");
                        putAppState(database, "stop_stage_" + fill.ticker, "0");
                        putAppState(database, "stop_base_qty_" + fill.ticker, "");
                        putAppState(database, "stop_partial_1_" + fill.ticker, "");
                        putAppState(database, "stop_partial_2_" + fill.ticker, "");
                    } else if (fill.orderStage.startsWith("익절")) {
                        int stage = "익절3".equals(fill.orderStage) ? 3 : "익절2".equals(fill.orderStage) ? 2 : 1;
                        putAppState(database, "sell_stage_" + fill.ticker, String.valueOf(stage));
                        putAppState(database, "sell_partial_" + stage + "_" + fill.ticker, "");
                    } else if ("손절".equals(fill.orderStage)) {
                        int stage = Math.min(2, getStageState("stop_stage", fill.ticker) + 1);
                        putAppState(database, "stop_stage_" + fill.ticker, String.valueOf(stage));
                        putAppState(database, "stop_partial_" + stage + "_" + fill.ticker, "");
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Closes open plans with a broker order id created before the cutoff, judging each by its
     * executions: fully filled, partly filled and closed, or closed without a fill. It returns
     * without a transaction when nothing matches.
     */
    public final synchronized void closeExpiredPlans(String broker, long before) {
        SQLiteDatabase database = getWritableDatabase();
        ArrayList<PlanFill> fills = new ArrayList<>();
        // The LEFT JOIN keeps plans without executions; they read as 0 filled and -1 remaining, so
        // they can only land in the unfilled branch below.
        Cursor cursor = database.rawQuery("SELECT p.item_id,p.ticker,p.side,p.order_stage,p.quantity,COALESCE(SUM(e.quantity),0),COALESCE(MIN(e.remaining_quantity),-1),0 FROM order_plan p LEFT JOIN broker_execution e ON e.broker=? AND e.broker_order_no=p.broker_order_id AND e.ticker=p.ticker AND e.side=p.side AND e.trade_date=strftime('%Y%m%d',p.created_at/1000,'unixepoch','+9 hours') WHERE p.created_at<? AND p.broker_order_id<>'' AND p.status IN ('주문준비','주문접수','부분체결','확인중') GROUP BY p.item_id,p.ticker,p.side,p.order_stage,p.quantity", new String[]{broker, String.valueOf(before)});
        try { while (cursor.moveToNext()) fills.add(new PlanFill(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), 0L)); } finally { cursor.close(); }
        if (fills.isEmpty()) return;
        database.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (PlanFill fill : fills) {
                ContentValues values = new ContentValues();
                String status;
                String reason;
                // Full fill needs no remaining quantity and a fill reaching the plan; any positive
                // fill otherwise closes as partial, and zero fill closes as unfilled.
                if (fill.remainingQuantity == 0L && fill.filledQuantity >= fill.plannedQuantity) {
                    status = "체결";
                    reason = "증권사 체결내역 기준 전량 체결";
                } else if (fill.filledQuantity > 0L) {
                    status = "부분체결종료";
                    reason = "주문일 종료 · " + fill.filledQuantity + "주 체결 후 잔량 종료";
                } else {
                    status = "미체결종료";
                    reason = "주문일 종료 · 체결수량 없음";
                }
                values.put("status", status); values.put("reason", reason); values.put("updated_at", now);
                database.update("order_plan", values, "item_id=?", new String[]{fill.itemId});
            }
            TradeUtils.refreshRebalanceStatus(database);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Adds quantity times price to the ticker's total, saturating at Long.MAX_VALUE. Quantities of
     * 0 or less add nothing, while a price of 0 or less counts as Long.MAX_VALUE. For example, 10
     * at 5,000 adds 50,000.
     */
    public static void addNotional(HashMap<String, Long> totals, String ticker, long quantity, long price) {
        if (quantity <= 0L) return;
        long amount = price > 0L && quantity <= Long.MAX_VALUE / price ? quantity * price : Long.MAX_VALUE;
        long current = totals.getOrDefault(ticker, 0L);
        totals.put(ticker, amount <= Long.MAX_VALUE - current ? current + amount : Long.MAX_VALUE);
    }

    /**
     * Estimates buy money still committed per ticker for one day: open remainders of executed buy
     * orders, plus audit buys since the cutoff that have no execution yet and whose plan has not
     * ended in a closed status.
     */
    public final synchronized HashMap<String, Long> loadPendingBuyAmounts(String broker, String tradeDate, long since) {
        HashMap<String, Long> result = new HashMap<>();
        SQLiteDatabase database = getReadableDatabase();
        // Rows are grouped per order and ticker, and the largest remaining quantity and price
        // stand for the whole order.
        Cursor cursor = database.rawQuery("SELECT ticker,MAX(remaining_quantity),MAX(price) FROM broker_execution WHERE broker=? AND side='매수' AND trade_date=? GROUP BY broker_order_no,ticker HAVING MAX(remaining_quantity)>0", new String[]{broker, tradeDate});
        try { while (cursor.moveToNext()) addNotional(result, cursor.getString(0), cursor.getLong(1), cursor.getLong(2)); } finally { cursor.close(); }
        // An audit row without a broker order number can match neither NOT EXISTS test, so it
        // always counts as pending.
        cursor = database.rawQuery("SELECT a.ticker,a.quantity,a.price FROM order_audit a WHERE a.broker=? AND a.side='BUY' AND a.created_at>=? AND a.status IN ('SUBMITTING','ACCEPTED','VERIFYING') AND NOT EXISTS (SELECT 1 FROM broker_execution e WHERE e.broker=a.broker AND e.trade_date=? AND e.ticker=a.ticker AND e.side='매수' AND a.broker_order_no<>'' AND e.broker_order_no=a.broker_order_no) AND NOT EXISTS (SELECT 1 FROM order_plan p WHERE a.broker_order_no<>'' AND p.broker_order_id=a.broker_order_no AND p.ticker=a.ticker AND p.created_at>=? AND p.status IN ('미체결종료','실패','취소','만료'))", new String[]{broker, String.valueOf(since), tradeDate, String.valueOf(since)});
        try { while (cursor.moveToNext()) addNotional(result, cursor.getString(0), cursor.getLong(1), cursor.getLong(2)); } finally { cursor.close(); }
        return result;
    }

    /**
     * Returns executed amount for the side on the trade date plus ACCEPTED audit amounts with no
     * filled execution and no closed plan. Both since and notBefore bound created_at, so the later
     * of the two applies; negative sums are floored at 0.
     */
    public final synchronized long sumOrderAmount(String broker, String side, long since, String tradeDate, long notBefore) {
        String executionSide = "BUY".equals(side) ? "매수" : "매도";
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(quantity*price),0) FROM broker_execution WHERE broker=? AND side=? AND trade_date=? AND quantity>0", new String[]{broker, executionSide, tradeDate});
        long executed;
        try { executed = cursor.moveToFirst() ? Math.max(0L, cursor.getLong(0)) : 0L; } finally { cursor.close(); }
        cursor = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(a.quantity*a.price),0) FROM order_audit a WHERE a.broker=? AND a.side=? AND a.status='ACCEPTED' AND a.created_at>=? AND a.created_at>=? AND NOT EXISTS (SELECT 1 FROM broker_execution e WHERE e.broker=a.broker AND e.broker_order_no=a.broker_order_no AND e.quantity>0) AND NOT EXISTS (SELECT 1 FROM order_plan p WHERE p.broker_order_id=a.broker_order_no AND p.status IN ('미체결종료','실패','취소','만료'))", new String[]{broker, side, String.valueOf(since), String.valueOf(notBefore)});
        long pending;
        try { pending = cursor.moveToFirst() ? Math.max(0L, cursor.getLong(0)) : 0L; } finally { cursor.close(); }
        return executed + pending;
    }

    public final synchronized long getBoughtQuantity(String broker, String ticker, String tradeDate) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(quantity),0) FROM broker_execution WHERE broker=? AND ticker=? AND side='매수' AND trade_date=?", new String[]{broker, ticker, tradeDate});
        try { return cursor.moveToFirst() ? Math.max(0L, cursor.getLong(0)) : 0L; } finally { cursor.close(); }
    }

    /**
     * trade_date may be dashed ISO or eight-digit; it is parsed and rewritten to the eight-digit
     * form stored in broker_execution. An unparsable date throws DateTimeParseException to the
     * caller.
     */
    public final synchronized boolean hasOpenExecution(String broker, String ticker, String side, String tradeDate) {
        String[] args = {broker, ticker, side, LocalDate.parse(tradeDate, tradeDate.contains("-") ? DateTimeFormatter.ISO_LOCAL_DATE : DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.BASIC_ISO_DATE)};
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM broker_execution WHERE broker=? AND ticker=? AND side=? AND trade_date=? AND remaining_quantity>0 LIMIT 1", args);
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    /**
     * fromDate must be in yyyyMMdd form, because the comparison with trade_date is a string
     * comparison.
     */
    public final synchronized HashSet<String> loadBoughtTickersSince(String broker, String fromDate) {
        HashSet<String> result = new HashSet<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT ticker FROM broker_execution WHERE broker=? AND side='매수' AND trade_date>=? AND quantity>0", new String[]{broker, fromDate});
        try { while (cursor.moveToNext()) result.add(cursor.getString(0)); } finally { cursor.close(); }
        return result;
    }

    /**
     * Unions tickers with an ACCEPTED buy audit since the cutoff and tickers with a filled buy
     * execution on the trade date, so a buy counts once either record exists.
     */
    public final synchronized HashSet<String> loadBoughtTickers(String broker, String tradeDate, long since) {
        HashSet<String> result = new HashSet<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT ticker FROM order_audit WHERE broker=? AND side='BUY' AND status='ACCEPTED' AND created_at>=?", new String[]{broker, String.valueOf(since)});
        try { while (cursor.moveToNext()) result.add(cursor.getString(0)); } finally { cursor.close(); }
        cursor = getReadableDatabase().rawQuery("SELECT DISTINCT ticker FROM broker_execution WHERE broker=? AND side='매수' AND trade_date=? AND quantity>0", new String[]{broker, tradeDate});
        try { while (cursor.moveToNext()) result.add(cursor.getString(0)); } finally { cursor.close(); }
        return result;
    }

    /**
     * Null start means today in Asia/Seoul, null end means the start date, and reversed bounds are
     * swapped before counting executions with positive quantity.
     */
    public final synchronized int countExecutions(String broker, LocalDate start, LocalDate end) {
        if (start == null) start = LocalDate.now(ZoneId.of("Asia/Seoul"));
        if (end == null) end = start;
        if (start.isAfter(end)) { LocalDate swap = end; end = start; start = swap; }
        DateTimeFormatter formatter = DateTimeFormatter.BASIC_ISO_DATE;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM broker_execution WHERE broker=? AND quantity>0 AND trade_date BETWEEN ? AND ?", new String[]{broker, start.format(formatter), end.format(formatter)});
        try { return cursor.moveToFirst() ? cursor.getInt(0) : 0; } finally { cursor.close(); }
    }

    /**
     * Builds Position objects from stored cost rows with positive quantity, using the stored total
     * cost and average price in the cost-related arguments.
     */
    public final synchronized ArrayList<Position> loadCostBasisPositions(String broker) {
        ArrayList<Position> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ticker,name,quantity,total_cost,average_price FROM position_cost_basis WHERE broker=? AND quantity>0", new String[]{broker});
        try { while (cursor.moveToNext()) {
            long quantity = cursor.getLong(2); long totalCost = cursor.getLong(3); long averagePrice = cursor.getLong(4);
            result.add(new Position(cursor.getString(0), cursor.getString(1), quantity, averagePrice, totalCost, 0L, 0.0, averagePrice, totalCost));
        }} finally { cursor.close(); }
        return result;
    }

    /**
     * Replaces all of the broker's cost rows in one transaction. A null list just clears them, and
     * positions without positive quantity, average price and purchase amount are skipped.
     */
    public final synchronized void replaceCostBasis(List<Position> positions, String broker) {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        try {
            database.delete("position_cost_basis", "broker=?", new String[]{broker});
            long now = System.currentTimeMillis();
            if (positions != null) {
                for (Position position : positions) {
                    if (position.quantity > 0L && position.averagePrice > 0L && position.purchaseAmount > 0L) {
                        ContentValues values = new ContentValues();
                        values.put("broker", broker); values.put("ticker", position.ticker); values.put("name", position.name); values.put("quantity", position.quantity);
                        values.put("total_cost", position.purchaseAmount); values.put("average_price", position.averagePrice); values.put("source", "증권사 잔고"); values.put("updated_at", now);
                        database.insertOrThrow("position_cost_basis", null, values);
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Saves the position's cost before a sell under the request id with an empty broker order
     * number; rebuildRealizedTrades ignores the row until setSellSnapshotOrderNo fills that
     * number. Positions without positive quantity, average price and purchase amount are ignored.
     */
    public final synchronized void saveSellCostSnapshot(String requestId, String broker, Position position, String source) {
        if (position == null || position.quantity <= 0L || position.averagePrice <= 0L || position.purchaseAmount <= 0L) return;
        ContentValues values = new ContentValues();
        values.put("request_id", requestId); values.put("broker", broker); values.put("broker_order_no", ""); values.put("ticker", position.ticker);
        values.put("quantity_before", position.quantity); values.put("total_cost", position.purchaseAmount); values.put("average_price", position.averagePrice);
        values.put("return_rate", position.returnRate); values.put("source", source); values.put("created_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("sell_cost_snapshot", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns NaN when there is no position, no stored peak, or the stored average price differs
     * from the position's, so a changed average price discards the old peak.
     */
    public final synchronized double getPeakReturn(String broker, Position position) {
        SQLiteDatabase database = getReadableDatabase();
        double peak = Double.NaN;
        if (position != null) {
            Cursor cursor = database.rawQuery("SELECT average_price,peak_return FROM profit_peak WHERE broker=? AND ticker=?", new String[]{broker, position.ticker});
            try { if (cursor.moveToFirst() && cursor.getLong(0) == position.averagePrice) peak = cursor.getDouble(1); } finally { cursor.close(); }
        }
        return peak;
    }

    public final synchronized void replaceScheduledOrders(String ledger,String batchId,ArrayList<OrderPlanItem> orders){TradeUtils.replacePlan(getWritableDatabase(),ledger,batchId,orders);}

    public final synchronized void replacePlanSnapshot(List<ScanResult> results,List<StockRecord> records,long updatedAt,SetMembershipKey snapshotKey) throws JSONException{RecommendationCohortStore.writeCohort(getWritableDatabase(),results,records,updatedAt,snapshotKey);}
    public final synchronized void recordPlanDecision(OrderPlanItem item,String phase,String ledger){logOrderPlanDecision(getWritableDatabase(),item,phase,ledger);}

    /**
     * Replaces targets and non-open plans in one transaction, inserts new plan items unless an
     * open plan already covers the same ticker, side and stage, and stores the operating mode,
     * market data and plan version in app_state.
     */
    public final synchronized void saveOperationSnapshot(ArrayList<PortfolioTarget> targets, ArrayList<OrderPlanItem> plans, String mode, String horizon, String regime, String engineId, String revision, MarketSnapshot marketSnapshot) {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        try {
            // Rebalance status and stale intents are processed before the deletes below remove
            // closed plan rows.
            TradeUtils.refreshRebalanceStatus(database);
            TradeUtils.markStaleIntents(database,plans);
            // Open plans are kept so their broker orders can still be reconciled; all other plans
            // and every target are rebuilt from the arguments.
            database.delete("portfolio_target", null, null); database.delete("order_plan", "status NOT IN ('주문준비','주문접수','부분체결','확인중')", null);
            long now = System.currentTimeMillis();
            for (PortfolioTarget target : targets) {
                ContentValues values = new ContentValues(); values.put("ticker", target.ticker); values.put("revision", target.revision); values.put("name", target.name); values.put("bucket", target.bucket);
                values.put("target_weight", target.targetWeight); values.put("reference_price", target.referencePrice); values.put("score", target.score); values.put("action", target.action);
                values.put("reason", target.reason); values.put("engine_id", target.engineId); values.put("updated_at", now); database.insertOrThrow("portfolio_target", null, values);
            }
            for (OrderPlanItem item : plans) {
                Cursor existing = database.rawQuery("SELECT 1 FROM order_plan WHERE ticker=? AND side=? AND order_stage=? AND status IN ('주문준비','주문접수','부분체결','확인중') LIMIT 1", new String[]{item.ticker,item.side,item.orderStage});
                boolean duplicate;
                try { duplicate = existing.moveToFirst(); } finally { existing.close(); }
                // Items from the EXIT_CONDITION source are inserted without a GENERATE decision
                // event.
                if (!duplicate) { insertOrderPlanItem(database, item, now); if (!"EXIT_CONDITION".equals(item.source)) logOrderPlanDecision(database, item, "GENERATE", ""); }
            }
            putAppState(database, "operation_mode", mode); putAppState(database, "position_horizon", horizon); putAppState(database, "market_regime", regime); putAppState(database, "active_engine", engineId);
            if (marketSnapshot != null) {
                putAppState(database, "market_kospi_change", String.valueOf(marketSnapshot.kospiChangeRate));
                putAppState(database, "market_kosdaq_change", String.valueOf(marketSnapshot.kosdaqChangeRate));
                putAppState(database, "market_kospi_value", String.valueOf(marketSnapshot.kospiValue));
                putAppState(database, "market_kosdaq_value", String.valueOf(marketSnapshot.kosdaqValue));
                // Flow keys are written only when the snapshot says flow data is available, so
                // earlier flow values remain otherwise.
                if (marketSnapshot.kospiFlowAvailable) {
                    putAppState(database, "market_kospi_individual_flow", String.valueOf(marketSnapshot.kospiIndividualNetBuy));
                    putAppState(database, "market_kospi_foreign_flow", String.valueOf(marketSnapshot.kospiForeignNetBuy));
                    putAppState(database, "market_kospi_institution_flow", String.valueOf(marketSnapshot.kospiInstitutionNetBuy));
                    putAppState(database, "market_kospi_flow_available", "true");
                    putAppState(database, "market_kospi_flow_unit", "KRW");
                    putAppState(database, "market_kospi_flow_date", marketSnapshot.kospiFlowDate);
                    putAppState(database, "market_kospi_flow_source", marketSnapshot.kospiFlowSource);
                }
                if (marketSnapshot.kosdaqFlowAvailable) {
                    putAppState(database, "market_kosdaq_individual_flow", String.valueOf(marketSnapshot.kosdaqIndividualNetBuy));
                    putAppState(database, "market_kosdaq_foreign_flow", String.valueOf(marketSnapshot.kosdaqForeignNetBuy));
                    putAppState(database, "market_kosdaq_institution_flow", String.valueOf(marketSnapshot.kosdaqInstitutionNetBuy));
                    putAppState(database, "market_kosdaq_flow_available", "true");
                    putAppState(database, "market_kosdaq_flow_unit", "KRW");
                    putAppState(database, "market_kosdaq_flow_date", marketSnapshot.kosdaqFlowDate);
                    putAppState(database, "market_kosdaq_flow_source", marketSnapshot.kosdaqFlowSource);
                }
                putAppState(database, "market_updated_at", String.valueOf(marketSnapshot.updatedAt));
            }
            // The plan version comes from the first item, or 0 when the list is empty.
            putAppState(database, "portfolio_revision", revision); putAppState(database, "plan_version", plans.isEmpty() ? "0" : String.valueOf(plans.get(0).planVersion));
            putAppState(database, "last_operation_at", String.valueOf(now)); database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Blank ids or order numbers are ignored; otherwise this links the snapshot saved for the
     * request to its broker order so rebuildRealizedTrades can find it.
     */
    public final synchronized void setSellSnapshotOrderNo(String requestId,String brokerOrderNo){ if(requestId == null || requestId.isEmpty() || brokerOrderNo == null || brokerOrderNo.isEmpty()) return; ContentValues values = new ContentValues(); values.put("broker_order_no", brokerOrderNo); getWritableDatabase().update("sell_cost_snapshot", values, "request_id=?", new String[]{requestId}); }

    /**
     * Highest target weight first, with score breaking ties.
     */
    public final synchronized ArrayList<PortfolioTarget> loadPortfolioTargets() {
        ArrayList<PortfolioTarget> result = new ArrayList<>();
        Cursor c = getReadableDatabase().query("portfolio_target", null, null, null, null, null, "target_weight DESC, score DESC");
        try {
            while (c.moveToNext()) result.add(new PortfolioTarget(c.getString(c.getColumnIndexOrThrow("revision")), c.getString(c.getColumnIndexOrThrow("ticker")), c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("bucket")), c.getDouble(c.getColumnIndexOrThrow("target_weight")), c.getLong(c.getColumnIndexOrThrow("reference_price")), c.getDouble(c.getColumnIndexOrThrow("score")), c.getString(c.getColumnIndexOrThrow("action")), c.getString(c.getColumnIndexOrThrow("reason")), c.getString(c.getColumnIndexOrThrow("engine_id"))));
        } finally { c.close(); }
        return result;
    }

    /**
     * Waiting buys come first, then waiting sells, then items from sources other than
     * EXIT_CONDITION, then the rest; newest first and ticker order break ties.
     */
    public final synchronized ArrayList<OrderPlanItem> loadOrderPlanItems() {
        ArrayList<OrderPlanItem> result = new ArrayList<>();
        Cursor c = getReadableDatabase().query("order_plan", null, null, null, null, null,
                "CASE WHEN side='매수' AND status='대기' THEN 0 WHEN side='매도' AND status='대기' THEN 1 WHEN source<>'EXIT_CONDITION' THEN 2 ELSE 3 END,created_at DESC,ticker ASC");
        try { while (c.moveToNext()) result.add(readOrderPlanItem(c)); } finally { c.close(); }
        return result;
    }

    /**
     * Writes one factor_refresh_attempt_ key per ticker in one transaction; loadFactorRefreshTimes
     * merges these with cache times.
     */
    public final synchronized void markFactorRefreshAttempts(ArrayList<String> tickers, long attemptedAt) {
        SQLiteDatabase database=getWritableDatabase(); database.beginTransaction();
        try{for(String ticker:tickers)putAppState(database,"factor_refresh_attempt_"+ticker,String.valueOf(attemptedAt));database.setTransactionSuccessful();}finally{database.endTransaction();}
    }

    // errors, final sync results, failed or engine-switch stages and the listed status keys are also logged as diagnostic events when they change
    public static void putAppState(SQLiteDatabase db,String key,String value){ String normalized = value == null ? "" : value; boolean event=!normalized.trim().isEmpty()&&!"monitor_status".equals(key)&&(key.endsWith("_error")||("sync_status".equals(key)?"완료".equals(normalized)||"부분완료".equals(normalized)||"실패".equals(normalized):"operation_stage".equals(key)?normalized.contains("실패")||normalized.contains("엔진 교체"):(key.startsWith("schedule_")&&key.endsWith("_status"))||key.equals("trade_status")||key.equals("realtime_status")||key.equals("night_kospi200_status")||key.equals("auto_trade_state")||key.equals("operational_stability_status")||key.equals("portfolio_allocation_summary")||key.equals("plan_generation_context")||key.equals("auto_trade_plan_rebuild_detail"))); if("night_kospi200_error".equals(key)){String expected=NightQuoteDiagnosticPolicy.expectedState(normalized); if(!expected.isEmpty()){putAppState(db,"night_kospi200_status",expected);event=false;}else if(normalized.isEmpty())putAppState(db,"night_kospi200_status","시세 수신 정상");} String previous=""; if(event){Cursor c=db.query("app_state",new String[]{"state_value"},"state_key=?",new String[]{key},null,null,null,"1");try{if(c.moveToFirst())previous=c.getString(0);}finally{c.close();}} ContentValues values=new ContentValues(); values.put("state_key",key); values.put("state_value",normalized); values.put("updated_at",System.currentTimeMillis()); db.insertWithOnConflict("app_state",null,values,SQLiteDatabase.CONFLICT_REPLACE); if(event&&!normalized.equals(previous)){ContentValues e=new ContentValues();e.put("category",key.contains("error")?"ERROR":"STATE");e.put("event_key",key);e.put("message",normalized);e.put("created_at",System.currentTimeMillis());db.insert("diagnostic_event",null,e);db.delete("diagnostic_event","created_at<?",new String[]{String.valueOf(System.currentTimeMillis()-90L*24L*60L*60_000L)});}}

    /**
     * Appends a PLAN diagnostic describing one plan item. A GENERATE event is skipped if one with
     * the same item id and status was logged in the last 30 minutes (1,800,000 ms). The message is
     * built with escapeJson, re-parsed and stamped by ExecutionProvenance; on a parse failure no
     * event row is inserted.
     */
    public static void logOrderPlanDecision(SQLiteDatabase database,OrderPlanItem item,String phase,String ledger){if("GENERATE".equals(phase)){Cursor duplicate=database.rawQuery("SELECT 1 FROM diagnostic_event WHERE event_key='order_plan_decision' AND created_at>=? AND message LIKE ? AND message LIKE ? AND message LIKE '%\"phase\":\"GENERATE\"%' LIMIT 1",new String[]{String.valueOf(System.currentTimeMillis()-30L*60_000L),"%\"item_id\":\""+escapeJson(item.itemId)+"\"%","%\"status\":\""+escapeJson(item.status)+"\"%"});try{if(duplicate.moveToFirst())return;}finally{duplicate.close();}}ContentValues values=new ContentValues();values.put("category","PLAN");values.put("event_key","order_plan_decision");values.put("message","{\"phase\":\""+escapeJson(phase)+"\",\"ledger\":\""+escapeJson(ledger)+"\",\"item_id\":\""+escapeJson(item.itemId)+"\",\"plan_id\":\""+escapeJson(item.planId)+"\",\"version\":"+item.planVersion+",\"ticker\":\""+escapeJson(item.ticker)+"\",\"side\":\""+escapeJson(item.side)+"\",\"source\":\""+escapeJson(item.source)+"\",\"stage\":\""+escapeJson(TradeExitReason.auditStage(item))+"\",\"internal_stage\":\""+escapeJson(item.orderStage)+"\",\"quantity\":"+item.quantity+",\"price\":"+item.price+",\"status\":\""+escapeJson(item.status)+"\",\"reason\":\""+escapeJson(item.reason)+"\"}");values.put("created_at",System.currentTimeMillis());try{values.put("message",ExecutionProvenance.attach(new JSONObject(values.getAsString("message"))).toString());}catch(JSONException unexpected){cs.throwRuntime(unexpected);return;}database.insertOrThrow("diagnostic_event",null,values);}
    /**
     * created_at comes from the item and updated_at from the caller, so an item keeps its creation
     * time across snapshots; insertOrThrow throws on an existing item id.
     */
    public static void insertOrderPlanItem(SQLiteDatabase db,OrderPlanItem i,long time){ContentValues v=new ContentValues();v.put("item_id",i.itemId);v.put("plan_id",i.planId);v.put("plan_version",i.planVersion);v.put("ticker",i.ticker);v.put("name",i.name);v.put("side",i.side);v.put("action",i.action);v.put("order_stage",i.orderStage);v.put("order_tag",i.orderTag);v.put("target_weight",i.targetWeight);v.put("quantity",i.quantity);v.put("price",i.price);v.put("amount",i.amount);v.put("status",i.status);v.put("reason",i.reason);v.put("engine_id",i.engineId);v.put("source",i.source);v.put("broker_order_id",i.brokerOrderId);v.put("created_at",i.createdAt);v.put("updated_at",time);db.insertOrThrow("order_plan",null,v);}
    /**
     * Columns are looked up by name, so the cursor may come from a query with any column order as
     * long as all order_plan columns are present.
     */
    public static OrderPlanItem readOrderPlanItem(Cursor c){return new OrderPlanItem(c.getString(c.getColumnIndexOrThrow("item_id")),c.getString(c.getColumnIndexOrThrow("plan_id")),c.getInt(c.getColumnIndexOrThrow("plan_version")),c.getString(c.getColumnIndexOrThrow("ticker")),c.getString(c.getColumnIndexOrThrow("name")),c.getString(c.getColumnIndexOrThrow("side")),c.getString(c.getColumnIndexOrThrow("action")),c.getString(c.getColumnIndexOrThrow("order_stage")),c.getString(c.getColumnIndexOrThrow("order_tag")),c.getDouble(c.getColumnIndexOrThrow("target_weight")),c.getLong(c.getColumnIndexOrThrow("quantity")),c.getLong(c.getColumnIndexOrThrow("price")),c.getLong(c.getColumnIndexOrThrow("amount")),c.getString(c.getColumnIndexOrThrow("status")),c.getString(c.getColumnIndexOrThrow("reason")),c.getString(c.getColumnIndexOrThrow("engine_id")),c.getString(c.getColumnIndexOrThrow("source")),c.getString(c.getColumnIndexOrThrow("broker_order_id")),c.getLong(c.getColumnIndexOrThrow("created_at")));}
}
