/*
 * Reads one strategy's score from a CandidateContext for sorting or comparison, using the key
 * fixed at construction.
 */
package app.scoring;

import java.util.function.ToDoubleFunction;

public final class StrategyScoreExtractor implements ToDoubleFunction<CandidateContext> {
    public final String key;

    public StrategyScoreExtractor(String key) {
        this.key = key;
    }

    @Override
    public double applyAsDouble(CandidateContext ctx) {
        // A missing key yields 0.0. Any stored value must be a Double, or the cast fails.
        Double defaultValue = 0.0;
        return (Double) ctx.scoresByStrategy.getOrDefault(this.key, defaultValue);
    }
}
