/*
 * Settles locally audited orders stuck in SUBMITTING or VERIFYING by matching them against broker
 * order records, marking each ACCEPTED, REJECTED_TERMINAL or NOT_ACCEPTED. loadPendingOrders reads
 * the pending audit rows joined with their order_recovery bookkeeping, and reconcileOrder decides
 * one such order at a time. markRecoveryAttempt and linkRecoveryToPlanItem keep the order_recovery
 * row, which throttles retries and holds the detail text shown to the user. buildPendingSummary
 * turns the same pending list into Korean display text. Times are epoch milliseconds read in the
 * Seoul zone, and tradeDate is the yyyyMMdd Seoul date of createdAt.
 */
package app.order.recovery;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.google.android.gms.internal.ads.cs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public abstract class OrderRecoveryReconciler {
    /**
     * Every day boundary, tradeDate string and cutoff uses this zone, so a trade date and
     * createdAt are always compared on the same calendar.
     */
    public static final ZoneId seoulZone = ZoneId.of("Asia/Seoul");

    // True when the broker order number already belongs to exactly one other accepted order
    // of the same day that was created before this order's matching window.
    public static boolean hasAcceptedDuplicate(SQLiteDatabase db, OrderRecord order, String brokerOrderNo,
            String tradeTime, long quantity, long remainingQuantity) {
        // Only an order with no broker number yet, checked against a non-empty broker number for a
        // positive, fully finished execution, can be a duplicate; everything else returns false.
        if (!order.brokerOrderNo.isEmpty() || brokerOrderNo == null || brokerOrderNo.isEmpty()
                || quantity <= 0L || remainingQuantity != 0L) return false;
        long startOfTradeDate;
        long receivedAt;
        try {
            LocalDate tradeDate = LocalDate.parse(order.tradeDate, DateTimeFormatter.BASIC_ISO_DATE);
            startOfTradeDate = tradeDate.atStartOfDay(seoulZone).toInstant().toEpochMilli();
            // tradeTime must be HHmmss so that appending it to the yyyyMMdd date parses; any parse
            // failure falls to the catch and returns false.
            receivedAt = LocalDateTime.parse(order.tradeDate + tradeTime,
                    DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(seoulZone).toInstant().toEpochMilli();
        } catch (RuntimeException exception) {
            return false;
        }
        // Only executions received before the order's window start count. With createdAt at
        // 10:00:00, an execution received at 09:58:00 is not earlier than 09:57:00, so it may
        // still belong to this order and is not treated as a duplicate.
        if (receivedAt >= order.createdAt - 180_000L) return false;
        // Counts other requests' ACCEPTED audit rows with the same broker number, ticker, side and
        // execution quantity, created between midnight of the trade date and the window start.
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM order_audit WHERE broker=? AND " +
                        "request_id<>? AND broker_order_no=? AND ticker=? AND side=? AND quantity=? " +
                        "AND status='ACCEPTED' AND created_at>=? AND created_at<?",
                new String[]{order.broker, order.requestId, brokerOrderNo, order.ticker, order.side,
                        String.valueOf(quantity), String.valueOf(startOfTradeDate),
                        String.valueOf(order.createdAt - 180_000L)})) {
            // Requires exactly one owner; zero or several owners make ownership unclear, so the
            // record is not skipped as a duplicate.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    /**
     * Ensures the recovery row exists and keeps the plan link, then stores the check time that
     * drives the one-minute throttle in reconcileOrder. Passing negativeAt 0 clears any pending
     * negative confirmation.
     */
    public static void markRecoveryAttempt(SQLiteDatabase db, OrderRecord order, long checkedAt,
            long negativeAt, String message) {
        linkRecoveryToPlanItem(db, order.requestId, order.planItemId);
        ContentValues row = new ContentValues();
        row.put("last_attempt_at", checkedAt);
        row.put("negative_at", negativeAt);
        row.put("detail", message);
        db.update("order_recovery", row, "request_id=?", new String[]{order.requestId});
    }

    public static String sideLabel(OrderRecord order) {
        // Any side other than "BUY" gets the sell label; broker records, plan rows and diagnostic
        // payloads are compared through this Korean label.
        return "BUY".equals(order.side) ? "매수" : "매도";
    }

    public static void linkRecoveryToPlanItem(SQLiteDatabase db, String requestId, String planItemId) {
        ContentValues row = new ContentValues();
        row.put("request_id", requestId);
        // If a row already exists, the conflicting insert is ignored and the row's other columns
        // stay as they are.
        db.insertWithOnConflict("order_recovery", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        // An empty or null plan id returns here, so it never overwrites a link already stored.
        if (planItemId == null || planItemId.isEmpty()) return;
        row.clear();
        row.put("plan_item_id", planItemId);
        db.update("order_recovery", row, "request_id=?", new String[]{requestId});
    }

    public static ArrayList<OrderRecord> loadPendingOrders(SQLiteDatabase db, String broker) {
        ArrayList<OrderRecord> list = new ArrayList<>();
        // The LEFT JOIN lets orders without a recovery row load with '' and 0 defaults.
        // Oldest-first order is what buildPendingSummary uses to pick the first three.
        try (Cursor cursor = db.rawQuery("SELECT a.request_id,a.ticker,a.side,a.quantity," +
                        "a.price,a.order_type,a.source,a.created_at,a.broker_order_no," +
                        "COALESCE(r.plan_item_id,''),COALESCE(r.last_attempt_at,0)," +
                        "COALESCE(r.negative_at,0),COALESCE(r.detail,'') " +
                        "FROM order_audit a LEFT JOIN order_recovery r ON r.request_id=a.request_id " +
                        "WHERE a.broker=? AND a.status IN ('SUBMITTING','VERIFYING') " +
                        "ORDER BY a.created_at", new String[]{broker})) {
            while (cursor.moveToNext()) {
                OrderRecord order = new OrderRecord();
                order.requestId = cursor.getString(0);
                order.broker = broker;
                order.ticker = cursor.getString(1);
                order.side = cursor.getString(2);
                order.quantity = cursor.getLong(3);
                order.price = cursor.getLong(4);
                order.orderType = cursor.getString(5);
                order.source = cursor.getString(6);
                order.createdAt = cursor.getLong(7);
                order.brokerOrderNo = cursor.getString(8);
                order.planItemId = cursor.getString(9);
                order.lastAttemptAt = cursor.getLong(10);
                order.negativeAt = cursor.getLong(11);
                order.detail = cursor.getString(12);
                // Derived from createdAt in Seoul, so an order created at 23:30 UTC gets the
                // following Seoul date as its tradeDate.
                order.tradeDate = Instant.ofEpochMilli(order.createdAt).atZone(seoulZone)
                        .toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE);
                list.add(order);
            }
        }
        return list;
    }

    // Matches an unconfirmed order against the broker's order records and settles its audit
    // status; returns true only when the audit row was updated.
    public static boolean reconcileOrder(TradeStateDatabase tradeState, OrderRecord order,
            List<BrokerOrderRecord> records, long now) {
        SQLiteDatabase db = tradeState.getWritableDatabase();
        // Waits at least a minute after creation and after the last attempt. A never-tried order
        // has lastAttemptAt 0 and passes the second test.
        if (now - order.createdAt < 60_000L || now - order.lastAttemptAt < 60_000L) return false;
        // Sources starting with the auto-trading or order-plan prefixes are expected to have a
        // plan item.
        boolean archived = order.source.startsWith("자동매매") || order.source.startsWith("주문계획");
        // A plan-driven order with no stored link tries to recover it from SUBMIT decisions logged
        // between 180 s before and 1 s after creation, matching ledger, ticker, side label,
        // quantity and price.
        if (order.planItemId.isEmpty() && archived) {
            java.util.HashSet<String> matches = new java.util.HashSet<>();
            try (Cursor diagnostics = db.rawQuery("SELECT message FROM diagnostic_event " +
                            "WHERE event_key='order_plan_decision' AND created_at BETWEEN ? AND ?",
                    new String[]{String.valueOf(order.createdAt - 180_000L),
                            String.valueOf(order.createdAt + 1_000L)})) {
                while (diagnostics.moveToNext()) {
                    try {
                        JSONObject payload = new JSONObject(diagnostics.getString(0));
                        if ("SUBMIT".equals(payload.optString("phase")) &&
                                order.broker.equals(payload.optString("ledger")) &&
                                order.ticker.equals(payload.optString("ticker")) &&
                                sideLabel(order).equals(payload.optString("side")) &&
                                order.quantity == payload.optLong("quantity", -1L) &&
                                order.price == payload.optLong("price", -1L) &&
                                !payload.optString("item_id").isEmpty()) {
                            matches.add(payload.optString("item_id"));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Only a single distinct item id is adopted and persisted; none or several leave
            // planItemId empty.
            if (matches.size() == 1) {
                order.planItemId = matches.iterator().next();
                linkRecoveryToPlanItem(db, order.requestId, order.planItemId);
            }
        }
        boolean planVerified = false;
        if (!order.planItemId.isEmpty()) {
            try (Cursor cursor = db.rawQuery("SELECT ticker,side,status FROM order_plan " +
                            "WHERE item_id=?", new String[]{order.planItemId})) {
                // The plan counts as verified only if its row exists, ticker and side agree, and
                // its status is still the checking or order-preparing state. Manual orders need no
                // plan; plan-driven ones without a link stay unverified and never touch
                // order_plan.
                planVerified = cursor.moveToFirst() && order.ticker.equals(cursor.getString(0)) &&
                        sideLabel(order).equals(cursor.getString(1)) &&
                        ("확인중".equals(cursor.getString(2)) ||
                                "주문준비".equals(cursor.getString(2)));
            }
        } else if (!archived) {
            planVerified = true;
        }
        ArrayList<BrokerOrderRecord> matches = new ArrayList<>();
        boolean sameFingerprintSeen = false;
        for (BrokerOrderRecord item : records) {
            BrokerExecution execution = item.execution;
            // Every supplied record must be for the order's trade date; one mismatch ends this
            // pass with false and no writes.
            if (!order.tradeDate.equals(execution.tradeDate)) {
                cs.throwIllegalState("조회 주문일 불일치");
                return false;
            }
            // Records for other tickers or sides are skipped without setting sameFingerprintSeen.
            if (!order.ticker.equals(execution.ticker) || !sideLabel(order).equals(execution.side)) continue;
            // A fully filled, unrejected record already owned by one other accepted order is
            // skipped, so it can neither match nor count as ambiguity.
            if (item.quantity == execution.quantity && item.rejectedQuantity == 0L &&
                    hasAcceptedDuplicate(db, order, execution.brokerOrderNumber, execution.tradeTime,
                    execution.quantity, execution.remainingQuantity)) continue;
            // Unlike hasAcceptedDuplicate, a parse failure here is not caught and propagates to
            // the caller.
            long executedAt = LocalDateTime.parse(execution.tradeDate + execution.tradeTime,
                    DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(seoulZone)
                    .toInstant().toEpochMilli();
            // order.orderType holds type and exchange joined by a hyphen; a paper-broker record
            // with an empty exchange is compared as KRX.
            String exchange = item.exchange.isEmpty() && order.broker.startsWith("KIS_PAPER_")
                    ? "KRX" : item.exchange;
            // Accepts executions from 10 s before to 180 s after creation; createdAt 10:00:00
            // allows 09:59:50 to 10:03:00. Price matters only for LIMIT, and an existing broker
            // number must agree.
            if (order.quantity == item.quantity &&
                    (item.orderType + "-" + exchange).equals(order.orderType) &&
                    (!"LIMIT".equals(item.orderType) || order.price == item.orderPrice) &&
                    executedAt >= order.createdAt - 10_000L &&
                    executedAt <= order.createdAt + 180_000L &&
                    (order.brokerOrderNo.isEmpty() || order.brokerOrderNo.equals(execution.brokerOrderNumber))) {
                matches.add(item);
            }
            // Set for every same-ticker, same-side record that survives the duplicate check,
            // matched or not, marking that the broker has orders this one could be confused with.
            sameFingerprintSeen = true;
        }
        // Two or more candidates are ambiguous and give no match.
        BrokerOrderRecord match = matches.size() == 1 ? matches.get(0) : null;
        if (match != null) {
            // A match is dropped when another pending order for the same ticker, side and quantity
            // lies within 180 s either way, because the record cannot be assigned to one of them.
            try (Cursor cursor = db.rawQuery("SELECT 1 FROM order_audit WHERE broker=? AND request_id<>? " +
                            "AND ticker=? AND side=? AND quantity=? AND status IN ('SUBMITTING','VERIFYING') " +
                            "AND created_at BETWEEN ? AND ? LIMIT 1",
                    new String[]{order.broker, order.requestId, order.ticker, order.side,
                            String.valueOf(order.quantity), String.valueOf(order.createdAt - 180_000L),
                            String.valueOf(order.createdAt + 180_000L)})) {
                if (cursor.moveToFirst()) match = null;
            }
            // Also dropped when its broker number is already on another audit row of the same
            // Seoul day, midnight to the next midnight minus 1 ms.
            if (match != null) try (Cursor cursor = db.rawQuery("SELECT 1 FROM order_audit WHERE broker=? " +
                            "AND request_id<>? AND broker_order_no=? AND ticker=? AND created_at BETWEEN ? AND ? LIMIT 1",
                    new String[]{order.broker, order.requestId, match.execution.brokerOrderNumber,
                            order.ticker, String.valueOf(LocalDate.parse(order.tradeDate,
                            DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(seoulZone).toInstant().toEpochMilli()),
                            String.valueOf(LocalDate.parse(order.tradeDate, DateTimeFormatter.BASIC_ISO_DATE)
                                    .plusDays(1).atStartOfDay(seoulZone).toInstant().toEpochMilli() - 1L)})) {
                if (cursor.moveToFirst()) match = null;
            }
        }
        String currentSeoulDate = Instant.ofEpochMilli(now).atZone(seoulZone)
                .toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        // yyyyMMdd strings order like dates. A match from an earlier day with quantity still
        // remaining keeps the order locked and resets negative_at to 0.
        if (match != null && order.tradeDate.compareTo(currentSeoulDate) < 0 &&
                match.execution.remainingQuantity > 0L) {
            markRecoveryAttempt(db, order, now, 0L, "과거 주문에 미체결 잔량 표시 · 증권사 종결 확인 전 잠금 유지");
            return false;
        }
        // With no fingerprint from the supplied records, stored broker_execution rows of the same
        // ticker, side and day are checked; any non-duplicate row marks ambiguity.
        if (!sameFingerprintSeen) try (Cursor cursor = db.rawQuery("SELECT broker_order_no,trade_time,quantity,remaining_quantity FROM broker_execution " +
                        "WHERE broker=? AND ticker=? AND side=? AND trade_date=?",
                new String[]{order.broker, order.ticker, sideLabel(order), order.tradeDate})) {
            while (cursor.moveToNext()) {
                if (hasAcceptedDuplicate(db, order, cursor.getString(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getLong(3))) continue;
                sameFingerprintSeen = true;
                break;
            }
        }
        // Time of the trade date after which the broker ledger is treated as final
        LocalTime decisionCutoff = order.broker.startsWith("KIS_PAPER_")
                ? LocalTime.of(15, 35) : LocalTime.of(20, 5);
        long decisionCutoffAt = LocalDate.parse(order.tradeDate, DateTimeFormatter.BASIC_ISO_DATE)
                .atTime(decisionCutoff).atZone(seoulZone).toInstant().toEpochMilli();
        // The day counts as complete only when nothing similar was seen, no broker number was ever
        // issued and the cutoff has passed.
        boolean tradingDayCompleted = !sameFingerprintSeen && order.brokerOrderNo.isEmpty() &&
                now >= decisionCutoffAt;
        // Declaring NOT_ACCEPTED takes two completed checks. With cutoff 20:05, a check at 20:10
        // stores negativeAt; one at 20:11:30 proceeds, while one at 20:20 is over 600 s later and
        // restarts the wait.
        if (match == null && (!tradingDayCompleted || order.negativeAt < decisionCutoffAt ||
                now - order.negativeAt < 60_000L || now - order.negativeAt > 600_000L)) {
            // A completed check records now as negativeAt; any other result resets it to 0.
            // Messages are chosen in order: day complete, ambiguous, issued number missing,
            // unresolved.
            markRecoveryAttempt(db, order, now, tradingDayCompleted ? now : 0L,
                    tradingDayCompleted ? "장 종료 후 전체 조회: 접수내역 없음 · 1분 이후 재확인하여 자동 정리"
                    : sameFingerprintSeen ? "같은 종목 주문을 구별할 수 없음 · 증권사 앱에서 주문번호·체결내역 확인 필요"
                    : !order.brokerOrderNo.isEmpty() ? "발급된 주문번호의 내역 없음 · 증권사 앱에서 접수·취소 여부 확인 필요"
                    : "접수 결과 미확정 · 중복 주문 방지 중 · 장 종료 후 전체 조회로 자동 정리");
            return false;
        }
        String resolvedOrderNo = match == null ? "" : match.execution.brokerOrderNumber;
        String message = match == null ?
                "장 종료 후 전체 원장 2회 확인: 미접수 확정 · 주문 제한 해제" :
                "증권사 원장 대조 완료 · 주문번호 " + resolvedOrderNo;
        // All settlement writes share one transaction; any return or exception before
        // setTransactionSuccessful rolls them back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Only a fully rejected quantity is terminal; a partial rejection is still ACCEPTED.
            values.put("status", match == null ? "NOT_ACCEPTED" :
                    match.rejectedQuantity == match.quantity ? "REJECTED_TERMINAL" : "ACCEPTED");
            values.put("broker_order_no", resolvedOrderNo);
            values.put("message", message);
            values.put("updated_at", now);
            // The status guard makes a row already settled by another pass update zero rows, which
            // returns false and rolls back.
            if (db.update("order_audit", values, "request_id=? AND broker=? AND status IN ('SUBMITTING','VERIFYING')",
                    new String[]{order.requestId, order.broker}) != 1) return false;
            // A verified plan item gets the order's quantity, price and amount, then an expired,
            // failed or order-accepted status matching the audit outcome.
            if (planVerified && !order.planItemId.isEmpty()) {
                values = new ContentValues();
                values.put("quantity", order.quantity);
                values.put("price", order.price);
                values.put("amount", order.quantity * order.price);
                db.update("order_plan", values, "item_id=?", new String[]{order.planItemId});
                String planStatus = match == null ? "만료" :
                        match.rejectedQuantity == match.quantity ? "실패" : "주문접수";
                tradeState.updateOrderPlanStatus(order.planItemId, planStatus, message, resolvedOrderNo);
            }
            if (match != null) {
                tradeState.setSellSnapshotOrderNo(order.requestId, resolvedOrderNo);
                // The execution sync runs while holding the monitor of tradeState.
                synchronized (tradeState) {
                    tradeState.syncBrokerExecutions(order.broker,
                            Collections.singletonList(match.execution), null);
                }
                if (planVerified && !order.planItemId.isEmpty()) {
                    tradeState.reconcilePlanFills(order.broker, order.planItemId);
                }
            }
            // Clears negative_at and stores the final message on the recovery row.
            markRecoveryAttempt(db, order, now, 0L, message);
            values = new ContentValues();
            values.put("category", "ORDER");
            values.put("event_key", "order_recovery");
            values.put("message", order.requestId + " · " + order.ticker + " · " + message);
            values.put("created_at", now);
            // insertOrThrow makes a failed diagnostic insert throw, so the whole settlement is
            // rolled back.
            db.insertOrThrow("diagnostic_event", null, values);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns "" when nothing is pending. Otherwise a header counting distinct tickers, then the
     * three oldest orders with the name from the most recently updated plan row for that ticker,
     * side, quantity, creation time, detail or a waiting text and the last check time, then a
     * count of the rest.
     */
    public static String buildPendingSummary(SQLiteDatabase db, String broker) {
        ArrayList<OrderRecord> orders = loadPendingOrders(db, broker);
        if (orders.isEmpty()) return "";
        HashSet<String> tickers = new HashSet<>();
        for (OrderRecord order : orders) tickers.add(order.ticker);
        StringBuilder text = new StringBuilder("해당 ").append(tickers.size())
                .append("종목만 주문 제한 · 다른 종목은 각 실행조건 적용");
        for (int i = 0; i < Math.min(3, orders.size()); i++) {
            OrderRecord order = orders.get(i);
            String name = "";
            try (Cursor cursor = db.rawQuery("SELECT name FROM order_plan WHERE ticker=? " +
                            "ORDER BY updated_at DESC LIMIT 1", new String[]{order.ticker})) {
                if (cursor.moveToFirst()) name = cursor.getString(0);
            }
            text.append('\n').append(name.isEmpty() ? "" : name + " ").append(order.ticker)
                    .append(' ').append(sideLabel(order)).append(' ').append(order.quantity)
                    .append("주 · ").append(Instant.ofEpochMilli(order.createdAt)
                            .atZone(seoulZone).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")))
                    .append("\n").append(order.detail.isEmpty() ?
                            "증권사 접수 여부 확인 대기" : order.detail);
            if (order.lastAttemptAt > 0L) {
                text.append("\n최근 확인 ").append(Instant.ofEpochMilli(order.lastAttemptAt)
                        .atZone(seoulZone).format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")));
            }
        }
        if (orders.size() > 3) text.append("\n외 ").append(orders.size() - 3).append("건");
        return text.toString();
    }
}
