// Stands in for a Mobile Ads SDK listener wrapper.
package com.google.android.gms.internal.ads;

public final class i90 {
    public i90(Object listener, zx executor) {
    }
}
