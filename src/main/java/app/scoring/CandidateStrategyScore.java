package app.scoring;

// One candidate ranked under one strategy horizon, with its percentile inside that horizon.
public final class CandidateStrategyScore {
    public final CandidateContext candidate;
    public final String strategy;
    public final double score;
    public final double percentile;

    public CandidateStrategyScore(CandidateContext candidate, String strategy, double score, double percentile) {
        this.candidate = candidate;
        this.strategy = strategy;
        this.score = score;
        this.percentile = percentile;
    }
}
