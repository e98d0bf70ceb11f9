package app.order.recovery;

import com.jalrorio.mobile.model.QuoteSourceTime;
import com.jalrorio.mobile.model.RealtimeQuote;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

/** 새 시세가 기존 값보다 앞서면 교체하고 교체 여부를 기록하는 merge 함수. */
public final class QuoteMerger implements BiFunction {
    /** The newly arriving quote. */
    public final RealtimeQuote incoming;
    public final AtomicBoolean replaced;

    public QuoteMerger(RealtimeQuote incoming, AtomicBoolean replaced) {
        this.incoming = incoming;
        this.replaced = replaced;
    }

    @Override
    public final Object apply(Object key, Object v) {
        // v is the quote already stored in the map for this key.
        RealtimeQuote stored = (RealtimeQuote) v;
        // supersedes(stored, incoming): when the arriving quote supersedes the stored one, the
        // result is the arriving quote and the flag is set. Otherwise the stored quote stays.
        if (QuoteSourceTime.supersedes(stored, incoming)) {
            replaced.set(true);
            return incoming;
        }
        return stored;
    }
}
