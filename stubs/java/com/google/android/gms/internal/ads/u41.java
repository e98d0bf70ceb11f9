// Stands in for the iterator of Guava Splitter.split.
package com.google.android.gms.internal.ads;

import java.util.Iterator;
import java.util.List;

public final class u41 implements Iterator {
    private final Iterator parts;

    /**
     * Splits eagerly, unlike Guava's lazy splitting iterator.
     */
    public u41(List parts) {
        this.parts = parts.iterator();
    }

    @Override
    public boolean hasNext() {
        return parts.hasNext();
    }

    @Override
    public Object next() {
        return parts.next();
    }
}
