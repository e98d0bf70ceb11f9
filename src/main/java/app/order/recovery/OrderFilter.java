/*
 * A single Predicate class in which kind chooses both the test and the type the argument is cast
 * to. It covers stock records by sector or validity, order plan items by source, buy side or
 * executability, scan results by market cap, candidates by sector, and map entries whose wake lock
 * is no longer held. An argument of the wrong type throws ClassCastException.
 */
package app.order.recovery;

import android.os.PowerManager;

import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.jalrorio.mobile.model.ScanResult;

import app.scoring.CandidateStrategyScore;
import app.scoring.ScreenerEngine;
import app.scoring.StockRecord;

import java.util.Map;
import java.util.function.Predicate;

public final class OrderFilter implements Predicate {
    public final int kind;
    public OrderFilter(int kind) { this.kind = kind; }
    @Override public final boolean test(Object o) {
        switch (kind) {
            // Kinds 0, 1 and 14 compare against "미분류". Kind 0 keeps records with any other sector
            // and kind 1 keeps records with exactly that sector.
            case 0: return !"미분류".equals(((StockRecord) o).sector);
            case 1: return "미분류".equals(((StockRecord) o).sector);
            case 2: return ((StockRecord) o).isValid();
            // Keeps plan items whose source is exactly "EXIT_CONDITION".
            case 3: return "EXIT_CONDITION".equals(((OrderPlanItem) o).source);
            case 4: return "매수".equals(((OrderPlanItem) o).side);
            // Keeps buy items that also report executable().
            case 5: return "매수".equals(((OrderPlanItem) o).side) && ((OrderPlanItem) o).executable();
            case 6: return "매수".equals(((OrderPlanItem) o).side);
            // Keeps scan results whose market cap fails the eligibility check.
            case 7: return !RecommendationPolicy.hasEligibleMarketCap(((ScanResult) o).marketCap);
            case 8: return ((StockRecord) o).shares > 0L && !RecommendationPolicy.hasEligibleMarketCap(((StockRecord) o).shares);
            case 9: return !((StockRecord) o).isValid();
            case 10: return !((StockRecord) o).isValid();
            case 11: return !((StockRecord) o).isValid();
            case 12: return !((StockRecord) o).isValid();
            case 13: return ((StockRecord) o).shares > 0L && !RecommendationPolicy.hasEligibleMarketCap(((StockRecord) o).shares);
            case 14: return "미분류".equals(ScreenerEngine.sectorOf(((CandidateStrategyScore) o).candidate.stock));
            // Any kind above 14 expects a Map.Entry with a WakeLock value and keeps the entries
            // whose lock is released.
            default: return !((PowerManager.WakeLock) ((Map.Entry) o).getValue()).isHeld();
        }
    }
}
