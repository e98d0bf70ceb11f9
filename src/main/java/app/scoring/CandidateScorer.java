/*
 * Computes a ranking score for either a ScanResult (mode 0) or a held Position (mode 1), chosen by
 * which constructor was used. Both modes blend a ticker's own scan score with its sector's
 * SectorScore, using the sector key from PortfolioPlanner.sectorOf. Mode 0 then adjusts the blend
 * with a sector penalty, a dip-buy bonus and an upside-chase penalty. Fields are final and set
 * once, so one instance serves only one mode.
 */
package app.scoring;

import app.order.recovery.LabelResolver;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.jalrorio.mobile.model.ScanResult;

import java.util.HashMap;
import java.util.function.ToDoubleFunction;

// mode 0은 ScanResult, 1은 Position의 점수를 계산한다.
public final class CandidateScorer implements ToDoubleFunction {
    /**
     * Fixed by the constructor, 0 or 1. Any value other than 0 takes the Position branch.
     */
    public final int mode;
    public final Object context;
    public final LabelResolver resolver;
    public final HashMap lookup;

    /**
     * Mode 0: the sector scores map must map sector keys to SectorScore values.
     */
    public CandidateScorer(MarketSnapshot snapshot, LabelResolver resolver, HashMap sectorScores) {
        this.mode = 0;
        this.context = snapshot;
        this.resolver = resolver;
        this.lookup = sectorScores;
    }

    /**
     * Mode 1: the first map is read by ticker for ScanResult values and the second by sector key
     * for SectorScore values, whatever the parameter names say.
     */
    public CandidateScorer(HashMap marketResults, HashMap lookup, LabelResolver quotes) {
        this.mode = 1;
        this.lookup = marketResults;
        this.context = lookup;
        this.resolver = quotes;
    }

    @Override
    public double applyAsDouble(Object target) {
        switch (this.mode) {
            case 0:
                MarketSnapshot marketSnapshot = (MarketSnapshot) this.context;
                ScanResult result = (ScanResult) target;

                String sectorKey =
                        PortfolioPlanner.sectorOf(result.ticker, this.resolver);
                SectorScore sectorScore = (SectorScore) this.lookup.get(sectorKey);
                // A missing sector contributes 0, so unknown sectors score only on the stock's own
                // weight.
                double sectorValue = sectorScore == null ? 0 : sectorScore.score;
                // Example: sector score 60 and scan score 80 give 60*0.55 + 80*0.45 = 33 + 36 =
                // 69.
                double marketTiming = (sectorValue * 0.55) +
                        (result.score * 0.45);
                // A sector key containing "금융" loses 12 points, so the earlier 69 becomes 57.
                if (sectorKey != null && sectorKey.contains("금융")) {
                    marketTiming -= 12.0;
                }
                // A dip-buyable result gains 30 plus up to 10 more from the size of its change
                // rate. A change of -4 adds 34, and a change of -15 is capped at +40.
                if (PortfolioPlanner.isMarketDipBuyable(result, marketSnapshot, this.resolver)) {
                    marketTiming += 30.0 +
                            Math.min(10.0, Math.abs(result.changeRate));
                }

                // Scaled by 1.5 and subtracted, so a larger penalty from the policy lowers the
                // score further.
                double usableVolume = RecommendationPolicy.upsideChasePenalty(result.changeRate);
                marketTiming -= usableVolume * 1.5;

                return marketTiming;
            default:
                HashMap marketResults = (HashMap) this.context;
                Position position = (Position) target;

                // A ticker with no scan result scores 0 on the stock side, and a sector with no
                // entry scores 0 on the sector side. Both missing yields 0.
                ScanResult currentPrice = (ScanResult) this.lookup.get(position.ticker);

                SectorScore intensity =
                        (SectorScore) marketResults.get(PortfolioPlanner.sectorOf(position.ticker, this.resolver));
                double currentData = currentPrice == null ? 0 : currentPrice.score;
                // The weights are the reverse of mode 0: the stock's own score takes 0.55 and the
                // sector takes 0.45.
                return (currentData * 0.55) + ((intensity != null ? intensity.score : 0) * 0.45);
        }
    }
}
