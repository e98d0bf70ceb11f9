// Stands in for a Mobile Ads SDK comparator (shingles by hash).
package com.google.android.gms.internal.ads;

import java.util.Comparator;

public final class d implements Comparator {
    public d(int kind) {
    }

    @Override
    public int compare(Object left, Object right) {
        return Long.compare(((vi) left).a, ((vi) right).a);
    }
}
