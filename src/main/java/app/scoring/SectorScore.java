/*
 * Immutable record that pairs a sector name with its score, its share and a display label, all
 * fixed at construction.
 */
package app.scoring;

public final class SectorScore {
    public final String sector;
    public final double score;
    public final double share;
    public final String label;

    public SectorScore(String sector, double score, double share, String label) {
        this.sector = sector;
        this.score = score;
        this.share = share;
        this.label = label;
    }
}
