// Stands in for Guava CharMatcher.is(char).
package com.google.android.gms.internal.ads;

public final class h41 {
    public final char c;

    public h41(char c) {
        this.c = c;
    }
}
