/*
 * Bundles one StockRecord with a scoring weight and a risk weight, plus a per-strategy score map
 * that callers fill after construction.
 */
package app.scoring;

import java.util.LinkedHashMap;

public final class CandidateContext {
    public final StockRecord stock;
    public final double scoreWeight;
    public final double riskWeight;
    /**
     * Starts empty and keeps insertion order; StrategyScoreExtractor reads it by strategy key and
     * expects Double values.
     */
    public final LinkedHashMap scoresByStrategy = new LinkedHashMap();

    public CandidateContext(StockRecord candidate, double scoringWeight, double riskWeight) {
        this.stock = candidate;
        this.scoreWeight = scoringWeight;
        this.riskWeight = riskWeight;
    }
}
