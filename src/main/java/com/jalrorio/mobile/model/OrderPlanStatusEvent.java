/*
 * Holds one order-plan status notice: an event key plus title and detail text, stored as passed.
 */
package com.jalrorio.mobile.model;

public final class OrderPlanStatusEvent {
    public final String eventKey;
    public final String title;
    public final String detail;

    public OrderPlanStatusEvent(String eventKey, String title, String detail) {
        this.eventKey = eventKey;
        this.title = title;
        this.detail = detail;
    }
}
