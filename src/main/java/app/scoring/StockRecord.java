/*
 * Mutable record for one stock: identity, market figures, ranks, sector labels, provenance text,
 * timestamps and an attached TechnicalSnapshot. The two sets are final and insertion-ordered, so
 * callers add to them but never replace them.
 */
package app.scoring;

import java.util.LinkedHashSet;

public final class StockRecord {
    public String ticker = "";
    public String name = "";
    public long price;
    public long volume;
    public long turnover;
    public long shares;
    /**
     * The three ranks default to 999 until a caller assigns a real rank.
     */
    public int bucketRank = 999;
    public int sectorRank = 999;
    public int marketRank = 999;
    public String sector = "";
    public String market = "";
    public String industry = "";
    public String status = "";
    public final LinkedHashSet reasons = new LinkedHashSet();
    public boolean excluded;
    public TechnicalSnapshot technical;
    public long pivot;
    public long lowPrice;
    public long highPrice;
    public double score;
    public int rank;
    public final LinkedHashSet tags = new LinkedHashSet();
    public String source = "";
    public String sourceDetail = "";
    public String note = "";
    public String reason = "";
    public String category = "";
    public long quoteTime;
    public long updatedAt;
    public long sourceTime;
    public long firstSeenAt;
    public int mentionCount;

    /**
     * Valid requires no recorded reasons, a positive price and share count, non-negative volume
     * and turnover, and a finite score. For example, price 0 or a score of NaN fails.
     */
    public boolean isValid() {
        return reasons.isEmpty()
                && price > 0
                && shares > 0
                && volume >= 0
                && turnover >= 0
                && Double.isFinite(score);
    }
}
