/*
 * Immutable record of one execution that normalizes its inputs in the constructor. Date and time
 * keep only digits and are cut to eight and six characters. A blank sector or source gets a fixed
 * placeholder label. The stored unit price is derived from amount over quantity when both are
 * positive. The short constructor delegates with an empty exit reason, and withSector rebuilds
 * through the full constructor, so every copy goes through the same normalization again.
 */
package com.jalrorio.mobile.model;

/** One broker-reported execution. */
public final class BrokerExecution {
    public final String executionKey;
    public final String brokerOrderNumber;
    public final String tradeDate;
    public final String tradeTime;
    public final String ticker;
    public final String name;
    public final String sector;
    public final String side;
    public final long quantity;
    public final long price;
    public final long amount;
    public final long remainingQuantity;
    public final String source;
    public final String exitReason;

    public BrokerExecution(String executionKey, String brokerOrderNumber, String tradeDate,
                           String tradeTime, String ticker, String name, String sector,
                           String side, long quantity, long price, long amount,
                           long remainingQuantity, String source) {
        this(executionKey, brokerOrderNumber, tradeDate, tradeTime, ticker, name, sector, side,
                quantity, price, amount, remainingQuantity, source, "");
    }

    public BrokerExecution(String executionKey, String brokerOrderNumber, String tradeDate,
                           String tradeTime, String ticker, String name, String sector,
                           String side, long quantity, long price, long amount,
                           long remainingQuantity, String source, String exitReason) {
        this.executionKey = executionKey;
        this.brokerOrderNumber = brokerOrderNumber;
        this.tradeDate = digits(tradeDate, 8);
        this.tradeTime = digits(tradeTime, 6);
        this.ticker = ticker;
        this.name = name;
        this.sector = sector == null || sector.isEmpty() ? "미분류" : sector;
        this.side = side;
        this.quantity = quantity;
        this.price = normalizedUnitPrice(quantity, price, amount);
        this.amount = amount;
        this.remainingQuantity = remainingQuantity;
        this.source = source == null || source.isEmpty() ? "외부/미분류" : source;
        // The exit reason is kept, trimmed, only when side equals the literal 매도 and a reason is
        // given; in every other case an empty string is stored.
        this.exitReason = "매도".equals(side) && exitReason != null ? exitReason.trim() : "";
    }

    public BrokerExecution withSector(String nextSector) {
        return new BrokerExecution(executionKey, brokerOrderNumber, tradeDate, tradeTime,
                ticker, name, nextSector, side, quantity, price, amount, remainingQuantity,
                source, exitReason);
    }

    /**
     * Null becomes empty and non-digits are stripped before truncating from the right, e.g.
     * "12:34:56" with max 6 gives "123456".
     */
    private static String digits(String value, int max) {
        String result = value == null ? "" : value.replaceAll("[^0-9]", "");
        return result.length() > max ? result.substring(0, max) : result;
    }

    /**
     * Public so other records can share the same rule. When quantity and amount are both positive,
     * amount divided by quantity, rounded to nearest, replaces the broker price. Example: quantity
     * 3 and amount 10,000 give 3,333. With quantity 0 the broker price is kept, floored at zero.
     */
    public static long normalizedUnitPrice(long quantity, long brokerPrice, long amount) {
        return quantity > 0 && amount > 0
                ? Math.max(0, Math.round(amount / (double) quantity))
                : Math.max(0, brokerPrice);
    }
}
