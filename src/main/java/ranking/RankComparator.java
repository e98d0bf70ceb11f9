package ranking;

import java.util.function.ToIntFunction;

import app.scoring.CandidateStrategyScore;
import app.scoring.ScreenerEngine;

// Last tie-break of the merged ranking: the row's horizon in ScreenerEngine.HORIZONS order.
public final class RankComparator implements ToIntFunction {
    public final int kind;

    public RankComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object obj) {
        return ScreenerEngine.HORIZONS.indexOf(((CandidateStrategyScore) obj).strategy);
    }
}
