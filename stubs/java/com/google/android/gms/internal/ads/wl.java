// Stands in for a Mobile Ads SDK flag key; value is the flag's default.
package com.google.android.gms.internal.ads;

public final class wl {
    public final Object value;

    public wl(Object value) {
        this.value = value;
    }
}
