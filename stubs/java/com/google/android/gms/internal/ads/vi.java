// Stands in for a Mobile Ads SDK shingle entry.
package com.google.android.gms.internal.ads;

public final class vi {
    public final long a;
    public final String b;

    public vi(long hash, String shingle) {
        this.a = hash;
        this.b = shingle;
    }
}
