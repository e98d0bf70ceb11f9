/*
 * Describes one planned order line: identity, ticker, side and stage, sizing, status and audit
 * fields, all fixed at construction. asClosedReference copies an item into an off-hours reference
 * entry, and executable tells whether a line may still be sent.
 */
package com.jalrorio.mobile.model;

public final class OrderPlanItem {
    public final String itemId, planId, ticker, name, side, action, orderStage; public final int planVersion;
    public final String orderTag;
    public final double targetWeight; public final long quantity, price, amount;
    public final String status, reason, engineId, source, brokerOrderId; public final long createdAt;
    public OrderPlanItem(String itemId, String planId, int planVersion, String ticker, String name,
                         String side, String action, String orderStage, String orderTag,
                         double targetWeight, long quantity, long price, long amount, String status,
                         String reason, String engineId, String source, String brokerOrderId,
                         long createdAt) {
        this.itemId=itemId; this.planId=planId; this.planVersion=planVersion; this.ticker=ticker;
        this.name=name; this.side=side; this.action=action; this.orderStage = orderStage; this.orderTag = orderTag;
        this.targetWeight=targetWeight; this.quantity=quantity; this.price=price;
        this.amount=amount; this.status=status; this.reason=reason; this.engineId=engineId;
        this.source=source; this.brokerOrderId=brokerOrderId; this.createdAt=createdAt;
    }
    public OrderPlanItem asClosedReference() {
        // Copies every field except status and reason. The new status is not one that executable
        // accepts, so the copy can never be sent.
        return new OrderPlanItem(itemId, planId, planVersion, ticker, name, side, action,
                orderStage, orderTag, targetWeight, quantity, price, amount, "장외참고",
                "장외 참고계획 · 최근 거래일 시세 기준 · 개장 후 재생성 필요 · " + reason, engineId,
                source, brokerOrderId, createdAt);
    }
    /**
     * Only waiting or order-ready lines with a positive quantity qualify. A zero-quantity line is
     * never executable, whatever its status.
     */
    public boolean executable() { return quantity > 0 && ("대기".equals(status) || "주문준비".equals(status)); }
}
