package com.jalrorio.mobile.model;

/** Centralizes the plan labels, display statuses and execution ordering. */
public final class PlanExecutionPolicy {

    private PlanExecutionPolicy() {}

    /**
     * A buy label wins even when the source is EXIT_CONDITION, because isBuy is checked first.
     * Exit labels do not check the side.
     */
    public static String actionLabel(OrderPlanItem plan) {
        if (plan == null) return "주문 실행";
        if (isBuy(plan)) return "시장가 매수 · 이 주문 실행";
        // Only the "손절" stage of an exit plan can read as immediate;
        // TradeExitReason.isProfitProtection decides between the two wordings.
        if (isExit(plan) && "손절".equals(plan.orderStage)) {
            return TradeExitReason.isProfitProtection(plan)
                    ? "시장가 수익보호 · 이 주문 실행"
                    : "시장가 손절 · 즉시 실행";
        }
        if (isExit(plan)) return "시장가 익절 · 이 주문 실행";
        return "시장가 매도 · 이 주문 실행";
    }

    /** Maps internal plan statuses to the labels shown to the user. */
    public static String displayStatus(OrderPlanItem plan) {
        if (plan == null) return "확인필요";
        if ("조건대기".equals(plan.status)) return "거래대기";
        if ("대기".equals(plan.status)) {
            if (isBuy(plan)) return "매수검토";
            if (isExit(plan)) return "조건충족";
            return "매도검토";
        }
        if ("주문준비".equals(plan.status)) return "전송준비";
        // Statuses without a mapping, including null, are passed through unchanged.
        return plan.status;
    }

    /** Exit sells first, then other sells, then buys; lower values run first. */
    public static int executionPriority(OrderPlanItem plan) {
        // A null plan sorts after every real plan.
        if (plan == null) return 4;
        // Exit priority also needs the "매도" side, so a buy tagged EXIT_CONDITION gets 2, not 0.
        if ("매도".equals(plan.side) && isExit(plan)) return 0;
        if ("매도".equals(plan.side)) return 1;
        if (isBuy(plan)) return 2;
        return 3;
    }

    public static boolean isBuy(OrderPlanItem plan) {
        return plan != null && "매수".equals(plan.side);
    }

    public static boolean isExit(OrderPlanItem plan) {
        return plan != null && "EXIT_CONDITION".equals(plan.source);
    }

    /** Exit, position-limit and cash-reserve sells always use market orders; buys only when requested. */
    public static boolean usesMarketOrder(OrderPlanItem plan, boolean marketBuyRequested) {
        if (plan == null) return false;
        // Other sells keep their normal order type. A buy is market only when it is a buy and the
        // caller asked for it.
        return ("매도".equals(plan.side)
                && (isExit(plan)
                || "AI_POSITION_LIMIT".equals(plan.source)
                || "CASH_RESERVE_RESTORE".equals(plan.source)))
                || (marketBuyRequested && isBuy(plan));
    }
}
