/*
 * Immutable value that carries one plan item's ticker, side, stage, planned, filled and remaining
 * quantity and average price. The constructor copies its arguments into final fields and does not
 * check that filled plus remaining equals planned.
 */
package app.order.recovery;

public final class PlanFill {
    public final String itemId;
    public final String ticker;
    public final String side;
    public final String orderStage;
    public final long plannedQuantity;
    public final long filledQuantity;
    public final long remainingQuantity;
    public final long averagePrice;

    public PlanFill(String itemId, String ticker, String side, String orderStage, long plannedQuantity, long filledQuantity, long remainingQuantity, long averagePrice) {
        this.itemId = itemId;
        this.ticker = ticker;
        this.side = side;
        this.orderStage = orderStage;
        this.plannedQuantity = plannedQuantity;
        this.filledQuantity = filledQuantity;
        this.remainingQuantity = remainingQuantity;
        this.averagePrice = averagePrice;
    }
}
