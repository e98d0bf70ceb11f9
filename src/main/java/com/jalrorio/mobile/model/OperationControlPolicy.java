/*
 * Maps an operation mode to the controls that are shown or enabled. It also converts a stored
 * position horizon to and from a selection index, folding null and ALPHA into MID.
 */
package com.jalrorio.mobile.model;

/** Decides which operation controls are enabled for each mode. */
public final class OperationControlPolicy {
    private OperationControlPolicy() {}

    public static PositionHorizon normalizeHorizon(PositionHorizon stored) {
        return stored == null || stored == PositionHorizon.ALPHA
                ? PositionHorizon.MID : stored;
    }

    public static int selectableHorizonIndex(PositionHorizon stored) {
        // The index is the enum ordinal of the normalised horizon, and horizonFromSelection
        // reverses it.
        return normalizeHorizon(stored).ordinal();
    }

    public static PositionHorizon horizonFromSelection(int selectedIndex) {
        if (selectedIndex == PositionHorizon.SHORT.ordinal()) return PositionHorizon.SHORT;
        if (selectedIndex == PositionHorizon.LONG.ordinal()) return PositionHorizon.LONG;
        // Any other index, including negative or out-of-range ones, becomes MID.
        return PositionHorizon.MID;
    }

    public static boolean requiresManualOverrideForSell(OperationMode mode) {
        // True for every mode except MANUAL, and for null.
        return mode != OperationMode.MANUAL;
    }

    public static String holdingSellLabel(OperationMode mode) {
        return requiresManualOverrideForSell(mode) ? "AI 중지 후 매도" : "즉시매도";
    }

    public static boolean isPositionTypeEnabled(OperationMode mode) {
        return mode == OperationMode.POSITION;
    }

    public static boolean isManualSettingsVisible(OperationMode mode) {
        return mode == OperationMode.MANUAL;
    }

    public static boolean isManualTradeEnabled(OperationMode mode) {
        return mode == OperationMode.MANUAL;
    }

    public static boolean isRebalanceEnabled(OperationMode mode) {
        return mode == OperationMode.AI;
    }
}
