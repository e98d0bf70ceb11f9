/*
 * Carries both account snapshots and the tickers whose virtual price could not be confirmed. The
 * message joins the tickers with ", ", so ["A", "B"] reads "A, B" before the fixed trailing text.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.AccountSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 가상투자 현재가 확인 실패 예외. */
public final class VirtualPriceMismatchException extends IllegalStateException {
    public final AccountSnapshot virtualSnapshot;
    public final AccountSnapshot actualSnapshot;
    public final List<String> unmatchedTickers;

    public VirtualPriceMismatchException(AccountSnapshot virtualSnapshot,
                                         AccountSnapshot actualSnapshot,
                                         ArrayList<String> mismatched) {
        super("가상투자 현재가 확인 실패: " + String.join(", ", mismatched)
                + " · 해당 종목 주문 보류 · 정상 종목 기존 계획 재검토 · 누락분 평가액은 장부 참고값");
        this.virtualSnapshot = virtualSnapshot;
        this.actualSnapshot = actualSnapshot;
        // Copying before wrapping keeps later changes to the caller's list from showing through,
        // and the wrapper makes the exposed list read-only.
        this.unmatchedTickers = Collections.unmodifiableList(new ArrayList<>(mismatched));
    }
}
