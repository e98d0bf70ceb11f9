/*
 * Counts rows of one ledger in the trade database that break consistency, and turns each nonzero
 * count into a labelled issue of a StabilityReport. check always runs three queries and runs a
 * fourth only when strict is set. Each query goes through count, which reads the single COUNT(*)
 * value.
 */
package app.ops;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.order.recovery.StabilityReport;

// Consistency check of one ledger: audited orders, plan items, cost basis and holding policies.
public final class StabilityChecker {
    public static StabilityReport check(SQLiteDatabase db, String ledger, boolean strict) {
        StabilityReport report = new StabilityReport();
        long now = System.currentTimeMillis();
        // The cutoff is now minus 30 minutes (1,800,000 ms), so an audit created at 10:00 and
        // still SUBMITTING at 10:31 is counted.
        count(report, db, "주문 확인 지연", "SELECT COUNT(*) FROM order_audit WHERE broker=? AND status IN ('SUBMITTING','VERIFYING') AND created_at<?", ledger, String.valueOf(now - 30L * 60_000L));
        count(report, db, "주문번호 없는 접수 계획", "SELECT COUNT(*) FROM order_plan WHERE status='주문접수' AND broker_order_id=''");
        count(report, db, "평균단가 없는 보유", "SELECT COUNT(*) FROM position_cost_basis WHERE broker=? AND quantity>0 AND average_price<=0", ledger);
        if (strict) {
            // Strict only: open policies (closed_at 0, quantity above 0) with no cost-basis row of
            // positive quantity for the same broker and ticker.
            count(report, db, "잔고에 없는 보유 정책", "SELECT COUNT(*) FROM holding_policy h WHERE h.broker=? AND h.closed_at=0 AND h.quantity>0 AND NOT EXISTS(SELECT 1 FROM position_cost_basis c WHERE c.broker=h.broker AND c.ticker=h.ticker AND c.quantity>0)", ledger);
        }
        return report;
    }

    private static void count(StabilityReport report, SQLiteDatabase db, String label, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // An empty cursor counts as zero. Only a positive count adds an issue, e.g. "평균단가 없는
            // 보유 3건".
            long n = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            if (n > 0) report.issues.add(label + " " + n + "건");
        }
    }
}
