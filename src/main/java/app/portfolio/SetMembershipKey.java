package app.portfolio;

import com.jalrorio.mobile.model.Position;

import java.util.Collection;
import java.util.function.Function;

import app.scoring.TickerNormalizer;

// Holds one value for a planner lookup: kind 3 keys a position by membership of its ticker in
// the held collection, kind 4 maps a ticker through the held normalizer; other kinds just carry it.
public final class SetMembershipKey implements Function {
    public final int kind;
    public final Object value;

    public SetMembershipKey(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object apply(Object obj) {
        if (kind == 3) return ((Collection) value).contains(((Position) obj).ticker);
        return ((TickerNormalizer) value).normalize((String) obj);
    }
}
