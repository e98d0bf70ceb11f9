/*
 * Static helpers that keep a SQLite trading ledger in step and handle Android bundles and index
 * checks. Scheduled execution runs link to rebalance intents through scheduled_execution_order. A
 * run's status is recomputed from counts over its intents and copied into app_state under its
 * state key, but only while app_state still names that run as current. createScheduledExecution
 * opens runs; expireSubmittedIntents and closeUnsubmittedRuns end intents or runs, relying on
 * updateExecutionStatuses to recompute run status. syncHoldingPolicies ties each held position to
 * the policy of the filled buy that opened it, falling back to a caller lookup.
 */
package app.trading.rebalance;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalrorio.mobile.model.HorizonTradingPolicy;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.Position;
import com.google.android.gms.internal.ads.am;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.gy0;
import com.google.android.gms.internal.ads.h41;
import com.google.android.gms.internal.ads.hy0;
import com.google.android.gms.internal.ads.iy0;
import com.google.android.gms.internal.ads.jy0;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import client.AdConfig;
import support.LogConfig;
import logging.Log2;
import messages.Messages;
import runtime.Globals;
import app.json.TradeUtils;
import text.PathSplitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RebalanceStore {
    /**
     * Reads an int presence flag first: nonzero means the creator reads the value that follows,
     * zero yields null, so the writer must have written the same flag before each value.
     */
    public static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    /**
     * Recomputes every open run first, so runs whose intents are all complete are finished
     * normally and drop out of the completed_at=0 selection here. Run ids are collected and the
     * cursor closed before any writes. Returns how many runs were closed, counting those whose
     * app_state was not touched.
     */
    public static int closeUnsubmittedRuns(SQLiteDatabase database, String ledger, boolean emergencyClose) {
        updateExecutionStatuses(database);
        ArrayList<String[]> runs = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT run_id,state_key FROM scheduled_execution WHERE ledger=? AND completed_at=0",
                new String[]{ledger});
        try {
            while (cursor.moveToNext()) {
                runs.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        } finally {
            cursor.close();
        }
        long closedAt = System.currentTimeMillis();
        int closed = 0;
        for (String[] run : runs) {
            // Counts linked items, items already submitted or in one of four in-flight statuses,
            // and items in one of three waiting statuses. The LEFT JOIN keeps order rows with no
            // intent for this ledger in the count, and their NULL columns add 0 to both sums.
            Cursor orderCursor = database.rawQuery("SELECT COUNT(m.item_id),SUM(CASE WHEN i.submitted_at>0 OR i.status IN ('확인중','주문접수','부분체결','주문전송중') THEN 1 ELSE 0 END),SUM(CASE WHEN i.status IN ('대기','주문준비','재시도대기') THEN 1 ELSE 0 END) FROM scheduled_execution_order m LEFT JOIN rebalance_intent i ON i.item_id=m.item_id AND i.ledger=? WHERE m.run_id=?",
                    new String[]{ledger, run[0]});
            try {
                if (!orderCursor.moveToFirst()) {
                    continue;
                }
                int total = orderCursor.getInt(0);
                int submitted = orderCursor.getInt(1);
                int pending = orderCursor.getInt(2);
                // A run with no linked items is left open, and so is any run with something
                // already sent, since those orders may still fill.
                if (total <= 0 || submitted > 0) {
                    continue;
                }
                // emergencyClose wins over everything; otherwise waiting items pick the
                // trading-hours-ended text. Example: 3 items, 0 submitted, 2 waiting, no emergency
                // gives the trading-hours status and a detail reporting 3 plan items and 0
                // accepted.
                String status = emergencyClose ? "예약 중지 · 미전송 종료" : pending > 0 ? "거래시간 종료 · 미전송" : "조건 미충족 종료";
                String detail = "실행계획 " + total + "건 · 접수 0건 · " + (emergencyClose ? "거래 종료 예약으로 감시 중지 · 체결 완료 아님" : pending > 0 ? "거래시간 종료로 미전송" : "종료 시점까지 실행조건 미충족");
                // The completed_at=0 guard keeps a run finished since the first query from being
                // overwritten.
                database.execSQL("UPDATE scheduled_execution SET status=?,completed_at=? WHERE run_id=? AND completed_at=0", new Object[]{status, closedAt, run[0]});
                Cursor currentCursor = database.rawQuery("SELECT state_value FROM app_state WHERE state_key=?", new String[]{run[1] + "_execution_run_id"});
                try {
                    // Only the run still recorded as current for its state key updates the shown
                    // status, so closing an older run cannot overwrite a newer run's display.
                    if (currentCursor.moveToFirst() && run[0].equals(currentCursor.getString(0))) {
                        saveAppState(database, run[1] + "_status", status);
                        saveAppState(database, run[1] + "_detail", detail);
                        saveAppState(database, run[1] + "_completed_at", String.valueOf(closedAt));
                    }
                } finally {
                    currentCursor.close();
                }
                closed++;
            } finally {
                orderCursor.close();
            }
        }
        // Rebalance status is refreshed once, after all closures are written.
        TradeUtils.refreshRebalanceStatus(database);
        return closed;
    }

    /**
     * Only intents already sent to the broker, still open and planned before the cutoff get the
     * day-ended status and a completion time; unsent intents are untouched. Returns the number of
     * rows changed.
     */
    public static int expireSubmittedIntents(SQLiteDatabase database, String ledger, long plannedBefore) {
        long completedAt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("status", "거래일종료");
        values.put("completed_at", completedAt);
        int expired = database.update("rebalance_intent", values, "ledger=? AND completed_at=0 AND submitted_at>0 AND planned_at<?", new String[]{ledger, String.valueOf(plannedBefore)});
        // Newly completed intents can finish their runs, so run status is recomputed, but only
        // when a row actually changed.
        if (expired > 0) {
            updateExecutionStatuses(database);
        }
        return expired;
    }

    /**
     * The tab is clamped first, so any value below 0 shows the first marker and any above 2 the
     * third. An empty label on tab 1 uses the fixed fallback text.
     */
    public static String formatMarketTab(String label, int tab) {
        int currentTab = clampTabIndex(tab);
        if (currentTab == 1) {
            return (label.isEmpty() ? "야간선물" : label) + "   ○  ●  ○";
        }
        if (currentTab == 2) {
            return "매크로   ○  ○  ●";
        }
        return "국내시장   ●  ○  ○";
    }

    /**
     * Math.max(1, 3) - 1 is 2, so the result lies in 0..2: -1 gives 0, 7 gives 2.
     */
    public static int clampTabIndex(int tab) {
        return Math.max(0, Math.min(Math.max(1, 3) - 1, tab));
    }

    /**
     * Returns at once for a null list. Otherwise all writes run in one transaction. Positions with
     * quantity 0 or less are skipped and so count as not held, which lets the stale pass close
     * their rows.
     */
    public static void syncHoldingPolicies(
            SQLiteDatabase database,
            String broker,
            List<Position> positions,
            Function<String, HorizonTradingPolicy> policyLookup,
            long observedAt
    ) {
        if (positions == null) {
            return;
        }
        database.beginTransaction();
        try {
            final HashSet<String> activeTickers = new HashSet<>();
            for (Position position : positions) {
                if (position.quantity <= 0) {
                    continue;
                }
                activeTickers.add(position.ticker);
                // Non-null only when the stored row is open (quantity above 0); a closed row
                // behaves as if absent.
                HorizonTradingPolicy existingPolicy = loadHoldingPolicy(database, broker, position.ticker);
                // With no stored row, heldClosedAt stays 0, so the decision query below considers
                // every decision for the ticker.
                long heldClosedAt = 0;
                long heldOpenedAt = 0;
                String heldRequestId = "";
                Cursor holdingCursor = database.rawQuery(
                        "SELECT closed_at,opened_at,request_id FROM holding_policy WHERE broker=? AND ticker=?",
                        new String[]{broker, position.ticker});
                try {
                    if (holdingCursor.moveToFirst()) {
                        heldClosedAt = holdingCursor.getLong(0);
                        heldOpenedAt = holdingCursor.getLong(1);
                        heldRequestId = holdingCursor.getString(2);
                    }
                } finally {
                    holdingCursor.close();
                }
                // Defaults apply when no confirmed entry is found: observed origin, empty request
                // id, and the observation time as opening time.
                String performedPolicyOrigin = "OBSERVED_EXISTING";
                String entryRequestId = "";
                long entryOpenedAt = observedAt;
                HorizonTradingPolicy performedPolicy = null;
                // Picks entry decisions made since the position last closed whose buy was accepted
                // with a broker order number and has a matching buy fill on the order's trade
                // date. That date is created_at in ms turned to seconds, shifted nine hours, and
                // formatted yyyyMMdd. Newest decisions come first, ties by request id.
                Cursor decisionCursor = database.rawQuery(
                        "SELECT d.request_id,d.policy,d.evidence,d.created_at FROM entry_decision d JOIN order_audit a ON a.request_id=d.request_id AND a.broker=d.broker WHERE d.broker=? AND d.ticker=? AND d.created_at>=? AND a.side='BUY' AND a.status='ACCEPTED' AND a.broker_order_no<>'' AND EXISTS (SELECT 1 FROM broker_execution e WHERE e.broker=d.broker AND e.ticker=d.ticker AND e.side='매수' AND e.quantity>0 AND e.broker_order_no=a.broker_order_no AND e.trade_date=strftime('%Y%m%d',a.created_at/1000,'unixepoch','+9 hours')) ORDER BY d.created_at DESC,d.request_id DESC",
                        new String[]{broker, position.ticker, String.valueOf(heldClosedAt)});
                try {
                    // Newest filled buy decision that opened the position from zero and is not manual
                    while (decisionCursor.moveToNext()) {
                        try {
                            // Only decisions recorded when the prior quantity was exactly 0 count;
                            // a missing field reads -1 and is skipped. Malformed JSON throws, is
                            // swallowed, and moves on to the next row.
                            if (new JSONObject(decisionCursor.getString(2)).optLong("priorQuantity", -1L) != 0) {
                                continue;
                            }
                            HorizonTradingPolicy decodedPolicy = HorizonTradingPolicy.fromJson(decisionCursor.getString(1));
                            if (decodedPolicy != null && !"수동".equals(decodedPolicy.bucket)) {
                                performedPolicy = decodedPolicy;
                                entryRequestId = decisionCursor.getString(0);
                                entryOpenedAt = decisionCursor.getLong(3);
                                performedPolicyOrigin = "CONFIRMED_ENTRY";
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    decisionCursor.close();
                }
                // Keeps the open stored policy and refreshes only its quantity when no confirmed
                // entry exists, when it is the same request already stored, or when it is not
                // newer than a stored request. A stored row with an empty request id, as written
                // from the lookup, is replaced by any confirmed entry.
                if (existingPolicy != null && (
                        performedPolicy == null
                                || entryRequestId.equals(heldRequestId)
                                || !heldRequestId.isEmpty() && entryOpenedAt <= heldOpenedAt
                )) {
                    ContentValues values = new ContentValues();
                    values.put("quantity", position.quantity);
                    database.update("holding_policy", values,
                            "broker=? AND ticker=?", new String[]{broker, position.ticker});
                    continue;
                }
                // The lookup is consulted only when no confirmed entry was found; the origin then
                // stays observed.
                if (performedPolicy == null && policyLookup != null) {
                    performedPolicy = policyLookup.apply(position.ticker);
                }
                // No policy, or a manual one, writes nothing, leaving any closed row closed.
                if (performedPolicy == null || "수동".equals(performedPolicy.bucket)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("broker", broker);
                values.put("ticker", position.ticker);
                values.put("policy", performedPolicy.toJson().toString());
                values.put("origin", performedPolicyOrigin);
                values.put("request_id", entryRequestId);
                values.put("quantity", position.quantity);
                values.put("opened_at", entryOpenedAt);
                values.put("closed_at", 0);
                // CONFLICT_REPLACE deletes a row that conflicts on a unique key and inserts this
                // one, reopening it with closed_at 0.
                database.insertWithOnConflict("holding_policy", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Any open stored row whose ticker is not among the positive positions is closed at
            // observedAt. That closed_at then bounds the decision query, so entries from before
            // the close are not reused.
            Cursor staleCursor = database.rawQuery(
                    "SELECT ticker FROM holding_policy WHERE broker=? AND quantity>0",
                    new String[]{broker});
            try {
                while (staleCursor.moveToNext()) {
                    if (activeTickers.contains(staleCursor.getString(0))) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("quantity", 0);
                    values.put("closed_at", observedAt);
                    database.update("holding_policy", values,
                            "broker=? AND ticker=?", new String[]{broker, staleCursor.getString(0)});
                }
            } finally {
                staleCursor.close();
            }
            // Marked successful only after both passes; an exception in either rolls back
            // everything.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null when there is no open row (quantity above 0); a closed row is ignored.
     */
    public static HorizonTradingPolicy loadHoldingPolicy(SQLiteDatabase database, String broker, String ticker) {
        Cursor cursor = database.rawQuery(
                "SELECT policy FROM holding_policy WHERE broker=? AND ticker=? AND quantity>0",
                new String[]{broker, ticker});
        try {
            return cursor.moveToFirst() ?
                HorizonTradingPolicy.fromJson(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * CONFLICT_IGNORE keeps the first row written for a conflicting key. syncHoldingPolicies reads
     * priorQuantity from evidence, so entries opening a position need it set to 0.
     */
    public static void insertEntryDecision(SQLiteDatabase database, String requestId, String broker, String ticker, HorizonTradingPolicy policy, String evidence, long createdAt) {
        ContentValues values = new ContentValues();
        values.put("request_id", requestId);
        values.put("broker", broker);
        values.put("ticker", ticker);
        values.put("policy", policy.toJson().toString());
        values.put("evidence", evidence);
        values.put("created_at", createdAt);
        database.insertWithOnConflict("entry_decision", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Scans open runs across every ledger, joining each run's items to intents of that run's own
     * ledger. Ids are gathered before writing so the cursor is closed first.
     */
    public static void updateExecutionStatuses(SQLiteDatabase database) {
        ArrayList<String[]> runs = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT run_id,state_key,ledger FROM scheduled_execution WHERE completed_at=0", null);
        try {
            while (cursor.moveToNext()) {
                runs.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }
        for (String[] run : runs) {
            Cursor intentCursor = database.rawQuery("SELECT COUNT(m.item_id),SUM(CASE WHEN i.submitted_at>0 THEN 1 ELSE 0 END),SUM(CASE WHEN i.completed_at>0 THEN 1 ELSE 0 END),SUM(CASE WHEN i.status='체결' THEN 1 ELSE 0 END),SUM(CASE WHEN i.status IN ('대기','주문준비','재시도대기') THEN 1 ELSE 0 END) FROM scheduled_execution_order m LEFT JOIN rebalance_intent i ON i.item_id=m.item_id AND i.ledger=? WHERE m.run_id=?", new String[]{run[2], run[0]});
            try {
                if (!intentCursor.moveToFirst()) {
                    continue;
                }
                int total = intentCursor.getInt(0);
                int submitted = intentCursor.getInt(1);
                int completed = intentCursor.getInt(2);
                int filled = intentCursor.getInt(3);
                int pending = intentCursor.getInt(4);
                boolean finished = total == completed;
                // Ladder: no items is the plan-created status; unfinished with nothing sent or
                // waiting is condition watching; other unfinished runs wait for execution;
                // finished runs read as all filled only when filled equals total. Example: total
                // 4, submitted 1, completed 1, filled 1, pending 2 gives the waiting status with 3
                // unresolved.
                String status = total == 0 ? "감시계획 생성 완료" : !finished && submitted == 0 && pending == 0 ? "조건 감시" : !finished ? "주문 실행 대기" : filled == total ? "체결 완료" : "실행 종료 · 결과 확인";
                String detail = total == 0 ? "즉시 실행 대상 없음 · 손절·익절 조건 감시" : "실행계획 " + total + "건 · 즉시검토 " + pending + "건 · 접수 " + submitted + "건 · 체결 " + filled + "건 · 미종결 " + (total - completed) + "건";
                // Unfinished runs keep completed_at 0 and are reselected next call. A run with no
                // items counts as finished, since 0 equals 0, and is completed at once.
                long completedAt = finished ? System.currentTimeMillis() : 0;
                database.execSQL("UPDATE scheduled_execution SET status=?,completed_at=? WHERE run_id=?", new Object[]{status, completedAt, run[0]});
                Cursor currentCursor = database.rawQuery("SELECT state_value FROM app_state WHERE state_key=?", new String[]{run[1] + "_execution_run_id"});
                try {
                    if (currentCursor.moveToFirst() && run[0].equals(currentCursor.getString(0))) {
                        saveAppState(database, run[1] + "_status", status);
                        saveAppState(database, run[1] + "_detail", detail);
                        // An unfinished run clears the shown completion time to an empty string.
                        saveAppState(database, run[1] + "_completed_at", finished ? String.valueOf(completedAt) : "");
                    }
                } finally {
                    currentCursor.close();
                }
            } finally {
                intentCursor.close();
            }
        }
    }

    /**
     * Only the two listed state keys create a run; any other key creates nothing and takes the
     * else branch.
     */
    public static void createScheduledExecution(SQLiteDatabase database, String stateKey, String ledger, String batchId, List<OrderPlanItem> items) {
        if ("schedule_operation".equals(stateKey) || "schedule_intraday".equals(stateKey)) {
            database.beginTransaction();
            try {
                String runId = UUID.randomUUID().toString();
                long plannedAt = System.currentTimeMillis();
                database.execSQL("INSERT INTO scheduled_execution(run_id,state_key,ledger,planned_at,status) VALUES(?,?,?,?,?)", new Object[]{runId, stateKey, ledger, plannedAt, "계획 생성 완료"});
                for (OrderPlanItem item : items) {
                    // Exit-condition items and non-positive quantities are skipped, as is any item
                    // with no order_plan row.
                    if ("EXIT_CONDITION".equals(item.source) || item.quantity <= 0) {
                        continue;
                    }
                    Cursor cursor = database.rawQuery("SELECT 1 FROM order_plan WHERE item_id=?", new String[]{item.itemId});
                    try {
                        if (!cursor.moveToFirst()) {
                            continue;
                        }
                    } finally {
                        cursor.close();
                    }
                    // When either insert conflicts, the existing row stays, so a new run can link
                    // an intent planned under an earlier batch and status.
                    database.execSQL("INSERT OR IGNORE INTO rebalance_intent(item_id,ledger,batch_id,status,planned_at) VALUES(?,?,?,?,?)",
                            new Object[]{item.itemId, ledger, batchId, item.status, plannedAt});
                    database.execSQL("INSERT OR IGNORE INTO scheduled_execution_order(run_id,item_id) VALUES(?,?)", new Object[]{runId, item.itemId});
                }
                // Recording the run id as current is what lets status updates mirror into
                // app_state; the completion time is cleared for the new run.
                saveAppState(database, stateKey + "_execution_run_id", runId);
                saveAppState(database, stateKey + "_planned_at", String.valueOf(plannedAt));
                saveAppState(database, stateKey + "_completed_at", "");
                TradeUtils.refreshRebalanceStatus(database);
                // The run, its links, its app_state keys and the refreshed status commit together
                // or not at all.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            cs.v("예약 운용 항목을 확인하세요.");
        }
    }

    /**
     * Upserts one key, replacing any existing row, and stamps updated_at with the current time.
     */
    public static void saveAppState(SQLiteDatabase database, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("state_key", key);
        values.put("state_value", value);
        values.put("updated_at", System.currentTimeMillis());
        database.insertWithOnConflict("app_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes the named database only when the AdConfig flag is true and a context exists. It then
     * calls three stores obtained from the context. An IOException is passed to the global error
     * reporter rather than thrown.
     */
    public static void clearStorageOnIdlessMode(Context context) {
        if (((Boolean) AdConfig.instance.flags.get(am.l7)).booleanValue() && context != null) {
            context.deleteDatabase("OfflineUpload.db");
        }
        gy0 crawlerStore;
        try {
            // Keeps the IOException handler reachable for the compiler
            if (false) {
                throw (IOException) null;
            }
            crawlerStore = hy0.f(context);
            iy0 gmsStore = iy0.f(context);
            jy0 webviewStore = jy0.e(context);
            crawlerStore.getClass();
            // Each call holds the hy0 class lock, so it does not interleave with other code
            // synchronized on that class.
            synchronized (hy0.class) {
                crawlerStore.c(false);
            }
            synchronized (hy0.class) {
                crawlerStore.c(true);
            }
            gmsStore.g();
            webviewStore.p();
        } catch (IOException e) {
            Globals.instance.errorReporter.report("clearStorageOnIdlessMode", e);
        }
    }

    /**
     * Deep equality: two nulls are equal, one null is not; sizes must match, then every key of the
     * first must exist in the second. Nested bundles recurse, arrays compare element by element,
     * and other values use equals. Example: two int[]{1, 2} are equal here though int[].equals
     * would compare references.
     */
    public static boolean bundlesEqual(Bundle first, Bundle second) {
        if (first == null || second == null) {
            return first == null && second == null;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (String key : first.keySet()) {
            if (!second.containsKey(key)) {
                return false;
            }
            Object value = first.get(key);
            Object otherValue = second.get(key);
            // A key present in both with null values counts as equal.
            if (value == null || otherValue == null) {
                if (value == null && otherValue == null) {
                    continue;
                }
                return false;
            }
            if (value instanceof Bundle) {
                if (otherValue instanceof Bundle && bundlesEqual((Bundle) value, (Bundle) otherValue)) {
                    continue;
                }
                return false;
            }
            if (value.getClass().isArray()) {
                int length = Array.getLength(value);
                if (!otherValue.getClass().isArray() || length != Array.getLength(otherValue)) {
                    return false;
                }
                for (int i = 0; i < length; i++) {
                    // Array.get boxes primitives; nested arrays inside arrays still compare by
                    // reference through Objects.equals.
                    if (!Objects.equals(Array.get(value, i), Array.get(otherValue, i))) {
                        return false;
                    }
                }
                continue;
            }
            if (!value.equals(otherValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * spec is a JSON array of objects with bk (bundle key), sk (preference key) and type. An empty
     * or unparseable spec returns Bundle.EMPTY. Example: [{"bk":"a","sk":"prefs/flag","type":2}]
     * reads flag from the prefs file and puts it under a only if stored as a Boolean.
     */
    public static Bundle readPreferencesBundle(Context context, String spec) {
        JSONArray entries;
        if (!TextUtils.isEmpty(spec)) {
            try {
                entries = new JSONArray(spec);
            } catch (JSONException e) {
                int logLevel = LogConfig.level;
                Log2.error("JSON parsing error", e);
                entries = null;
            }
        } else {
            entries = null;
        }
        if (entries == null) {
            return Bundle.EMPTY;
        }
        Bundle bundle = new Bundle();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            String bundleKey = entry.optString("bk");
            String preferenceKey = entry.optString("sk");
            // 0: string, 1: number, 2: boolean
            int type = entry.optInt("type", -1);
            if (TextUtils.isEmpty(bundleKey) || TextUtils.isEmpty(preferenceKey) || type < 0 || type > 2) {
                continue;
            }
            // "file/key" reads a named preferences file, "key" the default one
            List parts = PathSplitter.create(new h41('/')).split(preferenceKey);
            Object value = null;
            // A key with more than two parts reads nothing, so the entry is skipped.
            if (parts.size() <= 2 && !parts.isEmpty()) {
                SharedPreferences preferences;
                String key;
                if (parts.size() == 1) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    key = (String) parts.get(0);
                } else {
                    // Mode 0 is MODE_PRIVATE.
                    preferences = context.getSharedPreferences((String) parts.get(0), 0);
                    key = (String) parts.get(1);
                }
                // A key absent from the file gives null, and the entry is skipped below.
                value = preferences.getAll().get(key);
            }
            if (value == null) {
                continue;
            }
            // A stored value of another type is dropped silently; type 1 accepts Integer, Long and
            // Float only.
            if (type == 0) {
                if (value instanceof String) {
                    bundle.putString(bundleKey, (String) value);
                }
            } else if (type == 1) {
                if (value instanceof Integer) {
                    bundle.putInt(bundleKey, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(bundleKey, (Long) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(bundleKey, (Float) value);
                }
            } else if (value instanceof Boolean) {
                bundle.putBoolean(bundleKey, (Boolean) value);
            }
        }
        return bundle;
    }

    /**
     * Only String values survive, since Bundle.getString returns null for other types; a null
     * bundle gives an empty map.
     */
    public static HashMap<String, String> bundleToStringMap(Bundle bundle) {
        HashMap<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Passes when 0 <= index < size. Example: index 5 with size 5 throws "index (5) must be less
     * than size (5)"; a negative index gets the must-not-be-negative message.
     */
    public static void checkIndex(int index, int size) {
        if (index >= 0 && index < size) {
            return;
        }
        String message;
        if (index >= 0) {
            if (size < 0) {
                cs.v("negative size: " + size);
                return;
            }
            message = Messages.format("%s (%s) must be less than size (%s)", "index", index, size);
        } else {
            message = Messages.format("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    /**
     * Accepts 0 <= start <= end <= size. The message names the first bad bound: start outside
     * 0..size, then end outside 0..size, otherwise end below start. Example: start 3, end 2, size
     * 5 reports end below start.
     */
    public static void checkPositionRange(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start >= 0 && start <= size
                    ? end >= 0 && end <= size
                    ? Messages.format("end index (%s) must not be less than start index (%s)", Integer.valueOf(end),
                    Integer.valueOf(start)) : positionMessage(end, size, "end index") : positionMessage(start, size, "start index"));
        }
    }

    /**
     * A negative index takes precedence; otherwise, for a non-negative size, the message says the
     * index exceeds size.
     */
    public static String positionMessage(int index, int size, String description) {
        if (index < 0) {
            return Messages.format("%s (%s) must not be negative", description, index);
        }
        if (size >= 0) {
            return Messages.format("%s (%s) must not be greater than size (%s)", description, index, size);
        }
        cs.v("negative size: " + size);
        return null;
    }
}
