/*
 * Immutable pairing of a BrokerExecution with order-level figures: ordered quantity, order price,
 * rejected quantity and a cancel flag. The shorter constructor always sets branch and division to
 * empty strings and stores exchange as given. The longer one maps a null exchange, branch or
 * division to an empty string. Neither constructor defaults orderType.
 */
package com.jalrorio.mobile.model;

/** A broker order together with its execution record. */
public final class BrokerOrderRecord {
    public final BrokerExecution execution;
    public final long quantity;
    public final long orderPrice;
    public final long rejectedQuantity;
    public final String orderType;
    public final String exchange;
    public final String orderBranch;
    public final String orderDivision;
    public final boolean cancelled;

    /**
     * Unlike the longer constructor, this one leaves a null exchange as null.
     */
    public BrokerOrderRecord(BrokerExecution execution, long quantity, long orderPrice,
                             long rejectedQuantity, String orderType, String exchange,
                             boolean cancelled) {
        this.execution = execution;
        this.quantity = quantity;
        this.orderPrice = orderPrice;
        this.rejectedQuantity = rejectedQuantity;
        this.orderType = orderType;
        this.exchange = exchange;
        this.orderBranch = "";
        this.orderDivision = "";
        this.cancelled = cancelled;
    }

    /**
     * Null exchange, branch and division become empty strings; every other argument is stored as
     * given.
     */
    public BrokerOrderRecord(BrokerExecution execution, long quantity, long orderPrice,
                             long rejectedQuantity, String orderType, String exchange,
                             String orderBranch, String orderDivision, boolean cancelled) {
        this.execution = execution;
        this.quantity = quantity;
        this.orderPrice = orderPrice;
        this.rejectedQuantity = rejectedQuantity;
        this.orderType = orderType;
        this.exchange = exchange == null ? "" : exchange;
        this.orderBranch = orderBranch == null ? "" : orderBranch;
        this.orderDivision = orderDivision == null ? "" : orderDivision;
        this.cancelled = cancelled;
    }
}
