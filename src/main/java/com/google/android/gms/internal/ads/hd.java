package com.google.android.gms.internal.ads;

import java.util.List;

/** Realized trades (a) and the count of sells with no matching buy (b). */
public final class hd {
    public final List a;
    public final int b;

    public hd(List a, int b) {
        this.a = a;
        this.b = b;
    }
}
