// Stands in for a Mobile Ads SDK task chain.
package com.google.android.gms.internal.ads;

public class hj {
    public hj i(Object transform) {
        return this;
    }

    public hj q(int timeoutMillis) {
        return this;
    }

    public pr0 r() {
        return new pr0();
    }
}
