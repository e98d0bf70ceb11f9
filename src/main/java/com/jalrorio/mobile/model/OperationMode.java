/*
 * Lists the three operation modes, each with its Korean display label.
 */
package com.jalrorio.mobile.model;

public enum OperationMode {
    AI("AI 운용"),
    POSITION("포지션 운용"),
    MANUAL("수동 운용");
    public final String label;
    OperationMode(String label) { this.label = label; }
}
