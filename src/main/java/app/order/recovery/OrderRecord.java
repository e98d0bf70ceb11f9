/*
 * Plain mutable holder with no behavior: String fields start empty rather than null and long
 * fields start at zero, so an unset column reads as a default.
 */
package app.order.recovery;

// One audited order still SUBMITTING or VERIFYING, as loadPendingOrders reads it.
public final class OrderRecord {
    public String requestId = "";
    public String broker = "";
    public String ticker = "";
    public String side = "";
    public String orderType = "";
    public String source = "";
    public String brokerOrderNo = "";
    public String planItemId = "";
    public String detail = "";
    public String tradeDate = "";
    public long quantity;
    public long price;
    public long createdAt;
    public long lastAttemptAt;
    public long negativeAt;
    public long sortKey;
}
