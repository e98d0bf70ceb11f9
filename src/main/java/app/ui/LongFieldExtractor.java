/*
 * Returns a long key from one of several model classes; the type code fixed at construction picks
 * the class and field. As a ToLongFunction it can serve as a key extractor, e.g. for
 * Comparator.comparingLong. Each argument is cast to the class its code expects, so a wrong
 * pairing throws ClassCastException.
 */
package app.ui;

import app.chart.NavItem;
import app.order.recovery.OrderRecord;
import app.scoring.CandidateContext;
import app.scoring.CandidateStrategyScore;
import app.scoring.StockRecord;
import com.jalrorio.mobile.model.BreakingNewsItem;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.ScanResult;

import java.util.function.ToLongFunction;

public final class LongFieldExtractor implements ToLongFunction {
    public final int type;
    public LongFieldExtractor(int i) {
        this.type = i;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        switch (this.type) {
            case 0:
                ScanResult result = (ScanResult) obj;
                // Codes 0, 7 and 9 return the same trading value, and codes 5 and 6 return the
                // same turnover, so within each group they are interchangeable.
                return result.tradingValue;
            case 1:
                return ((OrderPlanItem) obj).amount;
            case 2:
                return ((OrderRecord) obj).sortKey;
            case 3:
                return ((BreakingNewsItem) obj).publishedAt;
            case 4:
                return ((StockRecord) obj).shares;
            case 5:
                return ((StockRecord) obj).turnover;
            case 6:
                return ((StockRecord) obj).turnover;
            case 7:
                return ((ScanResult) obj).tradingValue;
            case 8:
                return ((Position) obj).marketValue;
            case 9:
                return ((ScanResult) obj).tradingValue;
            case 10:
                // Codes 10 and 11 read through nested references, so a null candidate or stock
                // throws NullPointerException.
                return ((CandidateContext) obj).stock.turnover;
            case 11:
                return ((CandidateStrategyScore) obj).candidate.stock.turnover;
            case 12:
                // Missing ids (0) sort last.
                long j = ((NavItem) obj).id;
                // Ascending ids 5, 0, 3 give keys 5, MAX_VALUE, 3 and sort as 3, 5, 0.
                return j == 0 ? Long.MAX_VALUE : j;
            default:
                // Unlike code 12, the raw id is returned, so id 0 sorts first in ascending order.
                return ((NavItem) obj).id;
        }
    }
}
