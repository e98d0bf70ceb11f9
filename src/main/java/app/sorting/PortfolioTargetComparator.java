package app.sorting;

import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.ScanResult;

import java.util.Comparator;

public final class PortfolioTargetComparator implements Comparator {
    public final int kind;

    public PortfolioTargetComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            // Scan results in the list's sort orders: change rate, trading value, AVS score.
            case 1:
                return Double.compare(((ScanResult) b).changeRate, ((ScanResult) a).changeRate);
            case 2:
                return Long.compare(((ScanResult) b).tradingValue, ((ScanResult) a).tradingValue);
            case 3:
                return Double.compare(((ScanResult) b).score, ((ScanResult) a).score);
            case 4:
                // Newest trade first, as the realized-trade query orders them.
                return ((PerformanceReport.Trade) b).occurredAt.compareTo(((PerformanceReport.Trade) a).occurredAt);
            default:
                // Best-scored incremental buy first, so budgets go to it before they shrink.
                PortfolioTarget left = (PortfolioTarget) a;
                PortfolioTarget right = (PortfolioTarget) b;
                int byScore = Double.compare(right.score, left.score);
                return byScore != 0 ? byScore : left.ticker.compareTo(right.ticker);
        }
    }
}
