// Stands in for a Mobile Ads SDK boolean flag (off).
package com.google.android.gms.internal.ads;

public final class an {
    public static final an a = new an();

    public Object q() {
        return Boolean.FALSE;
    }
}
