package com.jalrorio.mobile.model;

import metrics.StockMetrics;

import java.util.function.ToDoubleFunction;

import app.scoring.NestedRow;
import app.scoring.SectorScore;
import app.scoring.StockRecord;

/**
 * Cases 1 and 9 both read ScanResult.score, and any kind above 9 reads NestedRow.value, so callers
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
                return SectorMarketSnapshot.entryValue((SectorMarketSnapshot.Entry) obj);
            case 1:
                return ((ScanResult) obj).score;
            case 2:
                return ((PortfolioTarget) obj).targetWeight;
            case 3:
                return ((Position) obj).marketValue;
            case 4:
                return ((StockRecord) obj).value;
            case 5:
                StockRecord stockRecord = (StockRecord) obj;
                // StockMetrics.evaluate runs only for valid records. An invalid one yields -1.0,
                // which callers can treat as an "invalid" marker below any non-negative metric.
                if (stockRecord.isValid()) {
                    return StockMetrics.evaluate(stockRecord);
                }
                return -1.0d;
            case 6:
                return ((SectorScore) obj).primaryValue;
            case 7:
                return ((SectorScore) obj).secondaryValue;
            case 8:
                return ((Position) obj).returnRate;
            case 9:
                return ((ScanResult) obj).score;
            default:
                return ((NestedRow) obj).value;
        }
    }
}
