package com.jalrorio.mobile.model;

import ads.util.AdUtils;

import java.util.function.ToDoubleFunction;

import app.scoring.CandidateStrategyScore;
import app.scoring.SectorScore;
import app.scoring.StockRecord;

/**
 * Cases 1 and 9 both read ScanResult.score, and any kind above 9 reads CandidateStrategyScore.percentile, so callers
 * must pass the type their kind expects.
 */
public final class NumericExtractor implements ToDoubleFunction {

    // Selects which value applyAsDouble() extracts.
    public final int kind;

    public NumericExtractor(int i) {
        this.kind = i;
    }

    @Override
    public final double applyAsDouble(Object obj) {
        switch (this.kind) {
            case 0:
                return ((SectorMarketSnapshot.Entry) obj).changeRate;
            case 1:
                return ((ScanResult) obj).score;
            case 2:
                return ((PortfolioTarget) obj).targetWeight;
            case 3:
                return ((Position) obj).marketValue;
            case 4:
                return ((StockRecord) obj).score;
            case 5:
                StockRecord stockRecord = (StockRecord) obj;
                // computeScore runs only for valid records. An invalid one yields -1.0,
                // which callers can treat as an "invalid" marker below any non-negative metric.
                if (stockRecord.isValid()) {
                    return AdUtils.computeScore(stockRecord);
                }
                return -1.0d;
            case 6:
                return ((SectorScore) obj).score;
            case 7:
                return ((SectorScore) obj).share;
            case 8:
                return ((Position) obj).returnRate;
            case 9:
                return ((ScanResult) obj).score;
            default:
                return ((CandidateStrategyScore) obj).percentile;
        }
    }
}
