/*
 * Tests ScanResults against an investment-grade check that uses the market snapshot and the
 * result's sector score. It returns true for results that fail the check. As a side effect, it
 * records each failing ticker's reason in the shared excludedReasons map. The sector score may be
 * null when the sector key has no entry, and it is passed on as-is.
 */
package app.scoring;

import app.order.recovery.LabelResolver;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.ScanResult;

import java.util.HashMap;
import java.util.function.Predicate;

public final class SectorQualityFilter implements Predicate {
    public final MarketSnapshot snapshot;
    public final HashMap stocksByKey;
    public final LabelResolver sectorResolver;
    public final HashMap excludedReasons;

    public SectorQualityFilter(MarketSnapshot snapshot, HashMap stocksByKey, LabelResolver sectorResolver, HashMap excludedReasons) {
        this.snapshot = snapshot;
        this.stocksByKey = stocksByKey;
        this.sectorResolver = sectorResolver;
        this.excludedReasons = excludedReasons;
    }

    @Override
    public boolean test(Object source) {
        ScanResult result = (ScanResult) source;

        String sectorKey =
                PortfolioPlanner.sectorOf(result.ticker, this.sectorResolver);
        SectorScore sectorScore = (SectorScore) this.stocksByKey.get(sectorKey);
        boolean usable = PortfolioPlanner.passesInvestmentGrade(result, this.snapshot, sectorScore);
        // The result is inverted: the predicate returns true for results that did not pass, not
        // for those that did.
        boolean candidate = !usable;

        if (!usable) {
            String ticker = result.ticker;
            // A repeat failure for the same ticker overwrites its entry with the same reason
            // string.
            this.excludedReasons.put(ticker, "SECTOR_RELATIVE_STRENGTH_QUALITY");
        }
        return candidate;
    }
}
