/*
 * Returns the ticker used as a grouping or deduplication key. With kind 0 it reads a
 * CandidateContext's stock; with any other kind it reads a ScanResult directly.
 */
package app.scoring;

import com.jalrorio.mobile.model.ScanResult;

import java.util.function.Function;

// kind 0은 CandidateContext, 그 외는 ScanResult에서 티커를 꺼낸다.
public final class KeyExtractor implements Function {
    public final int kind;

    public KeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object o) {
        // Passing an object of the other type causes a ClassCastException, so kind must match the
        // elements.
        switch (kind) {
            case 0:
                return ((CandidateContext) o).stock.ticker;
            default:
                return ((ScanResult) o).ticker;
        }
    }
}
