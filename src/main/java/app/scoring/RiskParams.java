/*
 * Mutable holder for a score range, a threshold and a count range. All fields start at zero.
 */
package app.scoring;

public final class RiskParams {
    public double threshold;
    public double minScore;
    public double maxScore;
    public int minCount;
    public int maxCount;
}
