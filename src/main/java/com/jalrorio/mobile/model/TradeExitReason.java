/*
 * Builds the short exit-reason labels shown for sells, either from a legacy '·'-separated audit
 * source or from a planned sell item, and maps profit-protection stops to their own audit stage.
 * Rebalancing sources win over any exit detail, and exit-specific labels appear only for the
 * EXIT_CONDITION source. stop and profitTarget supply the shared wording.
 */
package com.jalrorio.mobile.model;

import app.text.TextFormatter;

/**
 * 청산 사유 문구와 레거시 audit_source 표시 변환을 담당한다.
 */
public final class TradeExitReason {
    public static final String REBALANCE = "포트폴리오 리밸런싱";
    public static final String MANUAL = "사용자 직접 매도";
    public static final String UNKNOWN = "사유 기록 없음";

    private TradeExitReason() {
    }

    private static String clean(String source) {
        return source == null ? "" : source.trim();
    }

    /**
     * 레거시 audit_source를 작은 원인 배지 문구로 변환한다.
     * @param legacyAuditSource 레거시 audit_source 값
     * @return 입력값과 화면 문구 규칙에 따라 만든 문자열
     */
    public static String fromLegacyAuditSource(String legacyAuditSource) {
        String source = clean(legacyAuditSource);
        if ("수동".equals(source)) return MANUAL;
        // Rebalance tokens win wherever they appear, because this loop returns before any exit
        // token is read.
        String[] parts = source.split("·");
        boolean exitCondition = false;
        for (String part : parts) {
            if ("AI_POSITION_LIMIT".equals(part)
                    || "CASH_RESERVE_RESTORE".equals(part)
                    || "리밸런싱".equals(part)) {
                return REBALANCE;
            }
            if ("EXIT_CONDITION".equals(part)) exitCondition = true;
        }
        if (!exitCondition) return "";
        // Tokens are read left to right and the first label match wins, so "EXIT_CONDITION·익절2"
        // gives "2차 수익목표가 도달".
        for (String part : parts) {
            for (int level = 1; level <= 3; level++) {
                if (("익절" + level).equals(part)) return profitTarget(level);
            }
            if ("손절".equals(part)) return "손절 기준 도달";
            if ("수익보호".equals(part)) return "수익보호 청산";
        }
        return "";
    }


    /**
     * 계획된 매도 항목의 청산 사유 문구를 만든다. 최고수익 추적 보호선은 해당 사유를 보존한다.
     * @param item 주문계획 항목
     * @return 입력값과 화면 문구 규칙에 따라 만든 문자열
     */
    public static String forPlan(OrderPlanItem item) {
        if (item == null || !"매도".equals(item.side)) return "";
        if ("AI_POSITION_LIMIT".equals(item.source)
                || "CASH_RESERVE_RESTORE".equals(item.source)
                || "리밸런싱".equals(item.orderStage)) {
            return REBALANCE;
        }
        if (!"EXIT_CONDITION".equals(item.source)) {
            return "주문계획에 따른 매도";
        }
        for (int level = 1; level <= 3; level++) {
            if (TextFormatter.numbered("익절", level).equals(item.orderStage)) return profitTarget(level);
        }
        if (!"손절".equals(item.orderStage)) return "주문계획에 따른 매도";
        String reason = clean(item.reason);
        if (reason.startsWith("최고수익 추적 보호선")) return "최고수익 대비 되밀림 · 수익보호 청산";
        // Candidates are tried in order: the profit-protection line after a take-profit, the
        // same-day emergency stop, then the first and second stop prices.
        String[] stops = {
                stop(1, 0, false), stop(0, 0, true),
                stop(0, 0, false), stop(0, 1, false)
        };
        for (String stop : stops) {
            if (reason.startsWith(stop)) return stop;
        }
        // A stop reason that matches none of the prefixes falls back to the generic stop label.
        return "손절 기준 도달";
    }

    public static boolean isProfitProtection(OrderPlanItem item) {
        if (item == null || !"손절".equals(item.orderStage)
                || !"EXIT_CONDITION".equals(item.source)) return false;
        String reason = clean(item.reason);
        // Any of the three profit-protection prefixes counts, including the peak-tracking line
        // that forPlan labels separately.
        return reason.startsWith("최고수익 추적 보호선")
                || reason.startsWith("수익보호 기준")
                || reason.startsWith("익절 후 수익보호선");
    }

    public static String auditStage(OrderPlanItem item) {
        // Profit-protection stops are recorded under the 수익보호 stage instead of 손절.
        return isProfitProtection(item) ? "수익보호" : item.orderStage;
    }

    public static String display(String reason) {
        return clean(reason).isEmpty() ? UNKNOWN : clean(reason);
    }
    public static String stop(int profit, int stop, boolean sameDay) {
        // A profit of 1 or more takes precedence over sameDay, and any stop value other than 0
        // means the second stop price.
        return profit >= 1 ? "익절 후 수익보호선 도달"
                : sameDay ? "당일 비상손절 기준 도달"
                : (stop == 0 ? "1차 손절가 도달" : "2차 손절가 도달");
    }
    public static String profitTarget(int level) { return level + "차 수익목표가 도달"; }
}
