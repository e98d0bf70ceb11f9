/*
 * Carries a submitted order's request id, broker order number and message, stored exactly as
 * passed.
 */
package com.jalrorio.mobile.model;

public final class OrderOutcome {
    public final String requestId;
    public final String brokerOrderNumber;
    public final String message;
    public OrderOutcome(String requestId, String brokerOrderNumber, String message) {
        this.requestId = requestId; this.brokerOrderNumber = brokerOrderNumber; this.message = message;
    }
}
