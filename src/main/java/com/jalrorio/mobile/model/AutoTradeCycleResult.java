/*
 * Counts from one automated trading cycle plus the details of submitted orders, with a one-line
 * summary for display.
 */
package com.jalrorio.mobile.model;

import java.util.Collections;
import java.util.List;

public final class AutoTradeCycleResult {
    public final int planned;
    public final int actionable;
    public final int monitoring;
    public final int submitted;
    public final int guarded;
    public final int failed;
    public final List<String> submittedDetails;

    /**
     * actionable is everything sent, held back or failed, and monitoring is the rest of planned,
     * both floored at zero. For example, 10 planned, 3 sent, 2 held and 1 failed give 6 actionable
     * and 4 monitoring.
     */
    public AutoTradeCycleResult(int planned, int submitted, int guarded, int failed) {
        this(planned, Math.max(0, submitted + guarded + failed),
                Math.max(0, planned - submitted - guarded - failed),
                submitted, guarded, failed, Collections.emptyList());
    }

    public AutoTradeCycleResult(int planned, int submitted, int guarded, int failed,
                                List<String> submittedDetails) {
        this(planned, Math.max(0, submitted + guarded + failed),
                Math.max(0, planned - submitted - guarded - failed),
                submitted, guarded, failed, submittedDetails);
    }

    public AutoTradeCycleResult(int planned, int actionable, int monitoring, int submitted,
                                int guarded, int failed, List<String> submittedDetails) {
        this.planned = planned;
        this.actionable = actionable;
        this.monitoring = monitoring;
        this.submitted = submitted;
        this.guarded = guarded;
        this.failed = failed;
        // A null list becomes empty; otherwise the caller's list is wrapped rather than copied, so
        // later edits to it show through.
        this.submittedDetails = submittedDetails == null ? Collections.emptyList()
                : Collections.unmodifiableList(submittedDetails);
    }

    public String summary() {
        // The failure count is appended only when it is nonzero.
        return "실행대상 " + actionable + "건 · 조건감시 " + monitoring
                + "건 · 전송 " + submitted + "건 · 보류 " + guarded + "건"
                + (failed > 0 ? " · 실패 " + failed + "건" : "");
    }
}
