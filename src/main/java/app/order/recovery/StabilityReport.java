/*
 * Mutable list of issue texts; StabilityChecker adds one per failing check.
 */
package app.order.recovery;

import java.util.ArrayList;

public final class StabilityReport {
    public final ArrayList<String> issues = new ArrayList<>();
}
