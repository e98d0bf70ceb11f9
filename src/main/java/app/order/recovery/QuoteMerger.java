package app.order.recovery;

import com.jalrorio.mobile.model.QuoteSourceTime;
import com.jalrorio.mobile.model.RealtimeQuote;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

/** 새 시세가 기존 값보다 앞서면 교체하고 교체 여부를 기록하는 merge 함수. */
public final class QuoteMerger implements BiFunction {
    public final RealtimeQuote current;
    public final AtomicBoolean replaced;

    public QuoteMerger(RealtimeQuote current, AtomicBoolean replaced) {
        this.current = current;
        this.replaced = replaced;
    }

    @Override
    public final Object apply(Object key, Object v) {
        RealtimeQuote queuedValue = (RealtimeQuote) v;
        // When supersedes(queued, current) is true, the result is current and the flag is set.
        // Otherwise the queued quote stays.
        if (QuoteSourceTime.supersedes(queuedValue, current)) {
            replaced.set(true);
            return current;
        }
        return queuedValue;
    }
}
