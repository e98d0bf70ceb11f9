/*
 * Four holding horizons, each with a Korean display label.
 */
package com.jalrorio.mobile.model;

public enum PositionHorizon {
    SHORT("단기"),
    MID("중기"),
    LONG("장기"),
    ALPHA("알파바이퍼");

    public final String label;

    PositionHorizon(String label) {
        this.label = label;
    }
}
