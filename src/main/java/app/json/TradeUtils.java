/*
 * Static helpers that keep a local SQLite record of rebalance intents in step with order_plan and
 * scheduled_execution data, build chart JSON for candles and price lines, and supply small checks,
 * array copies, logging and Play Store intents. replacePlan and markStaleIntents change
 * rebalance_intent rows and then call refreshRebalanceStatus. That method advances intent statuses
 * and writes a progress summary into app_state through setAppState. The active ledger and batch
 * keys that replacePlan stores in app_state decide which intents refreshRebalanceStatus
 * summarizes. The class has no fields, so shared state lives only in the database handed to each
 * method.
 */
package app.json;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PriceCandle;
import com.google.android.gms.internal.ads.c31;
import com.google.android.gms.internal.ads.cs;

import app.check.CheckFailedException;
import app.concurrent.CompleterFuture;
import app.concurrent.PendingResult;
import app.concurrent.ResultCompleter;
import app.text.TextFormatter;
import app.trading.rebalance.RebalanceStore;
import app.util4.AppUtils;

import java.io.Closeable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TradeUtils {
    /**
     * Copies source[startIndex, endIndex) into dest from destPos; start 2, end 5 and destPos 0
     * copy three elements to dest[0..2]. System.arraycopy throws IndexOutOfBoundsException if
     * endIndex is below startIndex or a range runs past an array.
     */
    public static void copyObjects(int destPos, int startIndex, int endIndex, Object[] source, Object[] dest) {
        // The getClass calls make a null array fail with NullPointerException before any copying
        // starts.
        source.getClass();
        dest.getClass();
        System.arraycopy(source, startIndex, dest, destPos, endIndex - startIndex);
    }

    // defaultsMask bit 4 set: start from index 0
    public static void copyObjectsAt(int startIndex, int endIndex, int defaultsMask, Object[] source, Object[] destination) {
        // The destination position is always 0. With mask 4, start 3 and end 7, the range becomes
        // 0 to 7 and seven elements land at destination[0]. Without that bit, source[3..7) goes to
        // destination[0..3].
        copyObjects(0, (defaultsMask & 4) != 0 ? 0 : startIndex, endIndex, source, destination);
    }

    /**
     * Prefixes the tag with TRuntime. and logs at level 3, the debug level. String.format runs
     * only when that level is enabled, so a disabled tag costs no formatting.
     */
    public static void logDebug(String tag, String format, Object arg) {
        String fullTag = "TRuntime.".concat(tag);
        if (Log.isLoggable(fullTag, 3)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }

    public static void logError(String tag, String message, Exception exc) {
        String fullTag = "TRuntime.".concat(tag);
        // Level 6 is the error level, and passing the exception logs its stack trace.
        if (Log.isLoggable(fullTag, 6)) {
            Log.e(fullTag, message, exc);
        }
    }

    /**
     * Creates a ResultCompleter with a fresh PendingResult as its cancellation, wraps it in a
     * CompleterFuture, and links the completer back to that future before handing it to
     * infoProvider. The tag holds c31.class during the call and is reset after it returns. If the
     * call throws, the exception is stored in the future's result and the same future is returned,
     * so the failure reaches callers through the future.
     */
    public static CompleterFuture createAdLoader(c31 infoProvider) {
        ResultCompleter builder = new ResultCompleter();
        builder.cancellation = new PendingResult();
        CompleterFuture adLoader = new CompleterFuture(builder);
        builder.future = adLoader;
        builder.tag = c31.class;
        try {
            infoProvider.E(builder);
            builder.tag = "";
            return adLoader;
        } catch (Exception e) {
            adLoader.result.setException(e);
            return adLoader;
        }
    }

    /**
     * Maps a single-bit value from 1 to 512 to its bit position, so 64 gives 6 and 512 gives 9.
     */
    public static int bitToIndex(int type) {
        if (type == 1) {
            return 0;
        }
        if (type == 2) {
            return 1;
        }
        if (type == 4) {
            return 2;
        }
        if (type == 8) {
            return 3;
        }
        if (type == 16) {
            return 4;
        }
        if (type == 32) {
            return 5;
        }
        if (type == 64) {
            return 6;
        }
        if (type == 128) {
            return 7;
        }
        if (type == 256) {
            return 8;
        }
        if (type == 512) {
            return 9;
        }
        // Any other value, such as 0 or a combined mask like 3, is formatted into a message passed
        // to cs.v and then returns 0, the same result as 1.
        cs.v(TextFormatter.format("type needs to be >= FIRST and <= LAST, type=", type));
        return 0;
    }

    /**
     * Throws CheckFailedException with the given message when the condition is false; checkState
     * does the same with a fixed message.
     */
    public static void checkStateWithMessage(String message, boolean condition) {
        if (!condition) {
            throw new CheckFailedException(message);
        }
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            throw new CheckFailedException("Must be true");
        }
    }

    /**
     * A JSONException while building the line is swallowed, so the array is simply left without
     * that line.
     */
    public static void addPriceLine(JSONArray array, long price, String title, String color) {
        try {
            array.put(new JSONObject().put("price", price).put("title", title).put("color", color));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Turns candles into chart JSON. Each candle's date is reduced to its digits and read as
     * yyyyMMdd, yyyyMMddHHmm or yyyyMMddHHmmss, and its prices are checked. Valid candles are
     * keyed by epoch second in a TreeMap. The result lists candles in ascending time, flags
     * whether any accepted candle carried a time of day, and counts the rejected ones.
     */
    public static JSONObject buildCandlesJson(List<PriceCandle> candles) throws JSONException {
        TreeMap<Long, JSONObject> sorted = new TreeMap<Long, JSONObject>();
        int invalid = 0;
        boolean intraday = false;
        for (PriceCandle c : candles) {
            try {
                // Stripping every non-digit makes dashes, spaces and colons irrelevant. A null
                // date throws NullPointerException here and is counted as rejected.
                String digits = c.date.replaceAll("[^0-9]", "");
                if (digits.length() != 8 && digits.length() != 12 && digits.length() != 14) {
                    throw new IllegalArgumentException("Invalid date");
                }
                LocalDate day = LocalDate.parse(digits.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
                // With 12 digits the seconds default to 0. An hour or minute out of range makes
                // LocalTime.of throw DateTimeException, which counts as a rejection.
                LocalTime time = digits.length() == 8
                        ? LocalTime.MIDNIGHT
                        : LocalTime.of(
                        Integer.parseInt(digits.substring(8, 10)),
                        Integer.parseInt(digits.substring(10, 12)),
                        digits.length() == 14 ? Integer.parseInt(digits.substring(12, 14)) : 0
                );
                // For open 100 and close 105, low must be above 0 and at most 100, and high must
                // be at least 105.
                if (c.low <= 0
                        || c.low > Math.min(c.open, c.close)
                        || c.high < Math.max(c.open, c.close)) {
                    throw new IllegalArgumentException("Invalid OHLC");
                }
                // The date and time are read as UTC, so the value is plain epoch seconds with no
                // zone shift.
                long epoch = day.atTime(time).toEpochSecond(ZoneOffset.UTC);
                // Keying by timestamp sorts the output, and two candles with the same timestamp
                // leave only the later one. A JSONException from put is not caught here and leaves
                // the method.
                sorted.put(epoch, new JSONObject()
                        .put("time", epoch)
                        .put("open", c.open)
                        .put("high", c.high)
                        .put("low", c.low)
                        .put("close", c.close)
                        .put("volume", c.volume));
                // This is set only after the candle is stored, so a rejected intraday candle does
                // not mark the series intraday.
                intraday |= digits.length() > 8;
            } catch (RuntimeException ignored) {
                // Parse, number-format and range failures, as well as the OHLC check, all arrive
                // here as RuntimeExceptions.
                invalid++;
            }
        }
        return new JSONObject()
                .put("candles", new JSONArray(sorted.values()))
                .put("intraday", intraday)
                .put("rejected", invalid);
    }

    /**
     * Null and empty strings both fail with CheckFailedException.
     */
    public static void requireNonEmpty(String str) {
        if (str == null || str.length() == 0) {
            throw new CheckFailedException("String must not be empty");
        }
    }

    public static void requireNonEmptyWithMessage(String str, String message) {
        if (str.length() == 0) {
            throw new CheckFailedException(message);
        }
    }

    public static void requireNonNull(Object obj) {
        if (obj == null) {
            throw new CheckFailedException("Object must not be null");
        }
    }

    /**
     * Builds the chart lines for one ticker. It adds an average-price line for each held position
     * of that ticker, then one line per pending order, in list order.
     */
    public static JSONArray buildPriceLines(String ticker, List<Position> positions, ArrayList<OrderPlanItem> orders) {
        JSONArray array = new JSONArray();
        for (Position p : positions) {
            // Positions with no quantity or no average price draw nothing.
            if (ticker.equals(p.ticker) && p.quantity > 0 && p.averagePrice > 0) {
                addPriceLine(array, p.averagePrice, "평단", "#9270db");
            }
        }

        for (OrderPlanItem o : orders) {
            // Only orders waiting, waiting on a condition, or being prepared are drawn; orders in
            // any other status are left off.
            if (ticker.equals(o.ticker)
                    && o.price > 0
                    && o.quantity > 0
                    && ("대기".equals(o.status) || "조건대기".equals(o.status) || "주문준비".equals(o.status))) {
                boolean buy = "매수".equals(o.side);
                // A null stage is treated as empty, so no label contains the text null.
                String stage = o.orderStage != null ? o.orderStage : "";
                String label;
                if (buy) {
                    label = stage + " 매수";
                } else if (stage.contains("손절")) {
                    label = "손절";
                } else if (stage.startsWith("익절")) {
                    // The two-character take-profit prefix is cut off, so a stage of 익절2 becomes
                    // the label 2차 익절.
                    label = stage.substring(2) + "차 익절";
                } else {
                    label = stage + " 매도";
                }
                // trim removes the leading space left by an empty stage, so a buy with no stage is
                // labelled just 매수. Buys are drawn red and sells blue.
                addPriceLine(array, o.price, label.trim(), buy ? "#e5484d" : "#277ddd");
            }
        }
        return array;
    }

    /**
     * Brings rebalance_intent rows up to date in four ordered updates, calls
     * RebalanceStore.updateExecutionStatuses, then summarizes the active batch into app_state. It
     * opens no transaction of its own, so it runs inside whatever transaction the caller holds.
     */
    public static void refreshRebalanceStatus(SQLiteDatabase db) {
        long now = System.currentTimeMillis();
        // Closes intents that never reached the broker. Each one must be unsent, unfinished and
        // pending, with at least one finished run that ended unsent, no open run, and no
        // order_plan row that has a broker order id or an in-flight status. The
        // stopped-reservation outcome wins, then the trading-hours one, and anything else becomes
        // condition-not-met. completed_at takes the latest run completion.
        db.execSQL("UPDATE rebalance_intent SET status=CASE WHEN EXISTS(SELECT 1 FROM scheduled_execution_order m JOIN scheduled_execution s ON s.run_id=m.run_id WHERE m.item_id=rebalance_intent.item_id AND s.ledger=rebalance_intent.ledger AND s.status='예약 중지 · 미전송 종료') THEN '예약중지종료' WHEN EXISTS(SELECT 1 FROM scheduled_execution_order m JOIN scheduled_execution s ON s.run_id=m.run_id WHERE m.item_id=rebalance_intent.item_id AND s.ledger=rebalance_intent.ledger AND s.status='거래시간 종료 · 미전송') THEN '거래시간종료' ELSE '조건미충족종료' END,completed_at=(SELECT MAX(s.completed_at) FROM scheduled_execution_order m JOIN scheduled_execution s ON s.run_id=m.run_id WHERE m.item_id=rebalance_intent.item_id AND s.ledger=rebalance_intent.ledger) WHERE completed_at=0 AND submitted_at=0 AND status IN ('대기','보류','조건대기','재시도대기','주문준비') AND EXISTS(SELECT 1 FROM scheduled_execution_order m JOIN scheduled_execution s ON s.run_id=m.run_id WHERE m.item_id=rebalance_intent.item_id AND s.ledger=rebalance_intent.ledger AND s.completed_at>0 AND s.status IN ('조건 미충족 종료','거래시간 종료 · 미전송','예약 중지 · 미전송 종료')) AND NOT EXISTS(SELECT 1 FROM scheduled_execution_order m JOIN scheduled_execution s ON s.run_id=m.run_id WHERE m.item_id=rebalance_intent.item_id AND s.ledger=rebalance_intent.ledger AND s.completed_at=0) AND NOT EXISTS(SELECT 1 FROM order_plan p WHERE p.item_id=rebalance_intent.item_id AND (p.broker_order_id<>'' OR p.status IN ('확인중','주문접수','부분체결','주문전송중')))");
        // Copies the order_plan status onto each unfinished intent that has a plan row.
        // submitted_at is stamped with now the first time that row has a broker order id; an
        // existing submitted_at is kept.
        db.execSQL("UPDATE rebalance_intent SET status=(SELECT p.status FROM order_plan p WHERE p.item_id=rebalance_intent.item_id),submitted_at=CASE WHEN submitted_at=0 AND EXISTS(SELECT 1 FROM order_plan p WHERE p.item_id=rebalance_intent.item_id AND p.broker_order_id<>'') THEN ? ELSE submitted_at END WHERE completed_at=0 AND EXISTS(SELECT 1 FROM order_plan p WHERE p.item_id=rebalance_intent.item_id)",
                new Object[]{now});
        // This runs after the status copy, so a terminal status just taken from order_plan is
        // stamped complete in the same call.
        db.execSQL("UPDATE rebalance_intent SET completed_at=? WHERE completed_at=0 AND status IN ('체결','취소','실패','만료','미체결종료','부분체결종료')",
                new Object[]{now});
        // Midnight of the current day in the Asia/Seoul zone, in epoch milliseconds, serves as the
        // expiry cutoff.
        long today = LocalDate.now(ZoneId.of("Asia/Seoul")).atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli();
        // Unsent intents planned before that midnight expire. The order-preparation status is not
        // in this list, so those intents do not expire here.
        db.execSQL("UPDATE rebalance_intent SET status='만료',completed_at=? WHERE completed_at=0 AND submitted_at=0 AND planned_at<? AND status IN ('대기','보류','조건대기','재시도대기')",
                new Object[]{now, today});
        // This is called only after the intent updates above, so it sees their new statuses.
        RebalanceStore.updateExecutionStatuses(db);

        // Aggregates the active ledger and batch named in app_state. Column 0 counts rows, 1
        // counts submitted, 2 completed and 3 filled; 4 and 5 hold the latest submit and
        // completion times; 6 counts rows that ended unsent.
        Cursor cursor = db.rawQuery("SELECT COUNT(*),SUM(CASE WHEN submitted_at>0 THEN 1 ELSE 0 END),SUM(CASE WHEN completed_at>0 THEN 1 ELSE 0 END),SUM(CASE WHEN status='체결' THEN 1 ELSE 0 END),MAX(submitted_at),MAX(completed_at),SUM(CASE WHEN status IN ('조건미충족종료','예약중지종료','거래시간종료') THEN 1 ELSE 0 END) FROM rebalance_intent WHERE ledger=(SELECT state_value FROM app_state WHERE state_key='rebalance_active_ledger') AND batch_id=(SELECT state_value FROM app_state WHERE state_key='rebalance_active_batch')", null);
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            // An empty batch records that there is nothing to run while stop-loss and take-profit
            // monitoring continues.
            if (cursor.getInt(0) == 0) {
                setAppState(db, "rebalance_execution_status", "실행 대상 없음 · 손절·익절 감시 유지");
                return;
            }
            int total = cursor.getInt(0);
            int submitted = cursor.getInt(1);
            int completed = cursor.getInt(2);
            int executed = cursor.getInt(3);
            // The submit time is written only once something was sent, so a batch with no sends
            // keeps the earlier value.
            if (submitted > 0) {
                setAppState(db, "last_rebalance_submitted_at", String.valueOf(cursor.getLong(4)));
            }
            if (completed == total) {
                setAppState(db, "last_rebalance_completed_at", String.valueOf(cursor.getLong(5)));
                // If every row is filled, the status is complete. If every row ended unsent, it
                // gives the count and zero fills. Any mix asks for a check of unfilled or rejected
                // orders.
                String status = executed == total
                        ? "체결 완료"
                        : cursor.getInt(6) == total
                                ? "감시 종료 · 미전송 " + total + "건 · 체결 0건"
                                : "실행 종료 · 미체결/거절 확인 필요";
                setAppState(db, "rebalance_execution_status", status);
            } else {
                // For example, 5 planned, 3 submitted, 2 filled and 3 completed give 계획 5건 · 접수 3건
                // · 체결 2건 · 미종결 2건.
                setAppState(db, "rebalance_execution_status", "계획 " + total + "건 · 접수 " + submitted + "건 · 체결 " + executed + "건 · 미종결 " + (total - completed) + "건");
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Installs a new plan as ledgerName's active batch in one transaction. On any exception,
     * endTransaction rolls back every intent and app_state change made here.
     */
    public static void replacePlan(SQLiteDatabase db, String ledgerName, String batchId, ArrayList<OrderPlanItem> plan) {
        db.beginTransaction();
        try {
            // Refreshing first lets finished intents take their final status before the unsent
            // remainder is superseded.
            refreshRebalanceStatus(db);

            long now = System.currentTimeMillis();

            // 1. 이전 배치 중 아직 전송되지 않은 항목들을 재계획대체로 종료
            db.execSQL("UPDATE rebalance_intent SET status='재계획대체',completed_at=? WHERE ledger=? AND completed_at=0 AND submitted_at=0 AND NOT EXISTS(SELECT 1 FROM order_plan p WHERE p.item_id=rebalance_intent.item_id)",
                    new Object[]{now, ledgerName});

            // 2. order_plan에 있는 주문 항목들을 rebalance_intent 테이블에 적재
            for (OrderPlanItem item : plan) {
                // Exit-condition items and items without a positive quantity never become intents.
                if ("EXIT_CONDITION".equals(item.source) || item.quantity <= 0) {
                    continue;
                }

                // An intent is written only for items that already have an order_plan row, and the
                // cursor is closed before the insert.
                Cursor cursor = db.rawQuery("SELECT 1 FROM order_plan WHERE item_id=?", new String[]{item.itemId});
                boolean exists;
                try {
                    exists = cursor.moveToFirst();
                } finally {
                    cursor.close();
                }

                if (exists) {
                    ContentValues values = new ContentValues();
                    values.put("item_id", item.itemId);
                    values.put("ledger", ledgerName);
                    values.put("batch_id", batchId);
                    values.put("status", item.status);
                    values.put("planned_at", now);
                    // CONFLICT_IGNORE keeps an existing row when the insert breaks a uniqueness
                    // constraint, so that row keeps its earlier batch, status and planned_at.
                    db.insertWithOnConflict("rebalance_intent", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }

            // 3. 계획 생성 상태 및 활성 원장(Ledger)·배치 업데이트
            setAppState(db, "last_rebalance_planned_at", String.valueOf(now));
            setAppState(db, "rebalance_active_ledger", ledgerName);
            setAppState(db, "rebalance_active_batch", batchId);
            // This status is temporary: the refresh below rewrites rebalance_execution_status from
            // the new batch's counts before commit.
            setAppState(db, "rebalance_execution_status", "계획 생성 · 실행 대기");
            // With both timestamps cleared, only sends and completions of the new batch set them
            // again.
            setAppState(db, "last_rebalance_submitted_at", "");
            setAppState(db, "last_rebalance_completed_at", "");

            // 4. 최신 상태 재계산 및 커밋
            refreshRebalanceStatus(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // 현재 계획에 없는 미전송 항목을 재계획대체로 종료
    public static void markStaleIntents(SQLiteDatabase db, ArrayList<OrderPlanItem> currentPlan) {
        // Closes each unsent, unfinished intent whose item is not in currentPlan, across all
        // ledgers because no ledger filter is applied. It refreshes the summary only when
        // something changed.
        HashSet<String> currentIds = new HashSet<String>();
        for (OrderPlanItem item : currentPlan) {
            currentIds.add(item.itemId);
        }

        ArrayList<String> staleIds = new ArrayList<String>();
        // Ids are collected first and updated only after the cursor is closed, so no update runs
        // while the query is being read.
        Cursor cursor = db.rawQuery("SELECT item_id FROM rebalance_intent WHERE completed_at=0 AND submitted_at=0", null);
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                if (!currentIds.contains(id)) {
                    staleIds.add(id);
                }
            }
        } finally {
            cursor.close();
        }

        long now = System.currentTimeMillis();
        // The update repeats the unsent and unfinished conditions, so a row that changed after the
        // query is left alone.
        for (String id : staleIds) {
            db.execSQL("UPDATE rebalance_intent SET status='재계획대체',completed_at=? WHERE item_id=? AND completed_at=0 AND submitted_at=0",
                    new Object[]{now, id});
        }

        if (!staleIds.isEmpty()) {
            refreshRebalanceStatus(db);
        }
    }

    /**
     * The int version of copyObjects, with the same range rule and the same early
     * NullPointerException for null arrays.
     */
    public static void copyInts(int destPos, int startIndex, int endIndex, int[] source, int[] dest) {
        source.getClass();
        dest.getClass();
        System.arraycopy(source, startIndex, dest, destPos, endIndex - startIndex);
    }

    /**
     * Closes a resource after a block that may have failed with cause, and ignores a null
     * resource. With no cause, a close error propagates. With a cause, the close error is handed
     * to AppUtils.addSuppressedCompat with that cause, so it does not replace the cause.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable == null) {
                return;
            }
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeError) {
                AppUtils.addSuppressedCompat(cause, closeError);
            }
        } catch (Throwable thrown) {
            // Any throwable, including a checked IOException from close, is rethrown unchanged
            // without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes one app_state entry with the current time as updated_at. CONFLICT_REPLACE deletes a
     * row that clashes on a uniqueness constraint and inserts this one, so it acts as an upsert if
     * state_key is unique.
     */
    public static void setAppState(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("state_key", key);
        values.put("state_value", value);
        values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
        db.insertWithOnConflict("app_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Builds a VIEW intent for the Play Store app-details page with id and referrer, and limits it
     * to the Play Store package. Map entries become extra query parameters, except id and
     * referrer, which cannot be overridden; a null map adds nothing.
     */
    public static Intent buildPlayStoreIntent(String packageId, String referrer, Map<String, String> map) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority("play.google.com").path("store/apps/details").appendQueryParameter("id", packageId).appendQueryParameter("referrer", referrer);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                if (!key.equals("id") && !key.equals("referrer")) {
                    builder = builder.appendQueryParameter(key, entry.getValue());
                }
            }
        }
        Uri uri = builder.build();
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Appends index in decimal, so item and 3 give item3.
     */
    public static String concatIndex(String str, int index) {
        return str + index;
    }

    /**
     * Targets the URI from buildPlayStoreUri and adds the overlay, callerId and hsdp_caller_source
     * extras.
     */
    public static Intent buildOverlayIntent(String packageId, String referrer, String callerId, HashMap<String, String> hashMap) {
        Uri uri = buildPlayStoreUri(packageId, referrer, hashMap);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setPackage("com.android.vending");
        intent.putExtra("overlay", true);
        intent.putExtra("callerId", callerId);
        intent.putExtra("hsdp_caller_source", "hpoa");
        return intent;
    }

    /**
     * Builds a Play Store URI on path d with id and referrer first. hashMap must be non-null here,
     * and its id and referrer entries are skipped so they cannot add a second value.
     */
    public static Uri buildPlayStoreUri(String packageId, String referrer, HashMap<String, String> hashMap) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority("play.google.com").path("d").appendQueryParameter("id", packageId).appendQueryParameter("referrer", referrer);
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("id") && !key.equals("referrer")) {
                builder = builder.appendQueryParameter(key, entry.getValue());
            }
        }
        return builder.build();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
