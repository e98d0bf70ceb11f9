/*
 * Produces an integer sort key for ScanResult items, where lower values sort first. With mode 0
 * the source must be a HashSet of tickers; otherwise it must be a HashMap from bucket to Integer
 * rank.
 */
package app.scoring;

import com.jalrorio.mobile.model.ScanResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.ToIntFunction;

// mode 0: 집합에 있는 티커를 앞에 둔다. 그 외: 버킷 순위(없으면 99).
public final class PriorityRanker implements ToIntFunction {
    public final int mode;
    public final Object source;

    public PriorityRanker(int mode, Object source) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public int applyAsInt(Object item) {
        switch (this.mode) {
            case 0:
                // Tickers in the set map to 0 and all others to 1, so set members come first under
                // an ascending sort.
                return ((HashSet) source).contains(((ScanResult) item).ticker) ? 0 : 1;
            default:
                // A bucket with no rank gets 99, so it sorts after ranked buckets. The map's
                // values must be Integer, or the cast fails.
                return (Integer) ((HashMap) source).getOrDefault(((ScanResult) item).bucket, 99);
        }
    }
}
