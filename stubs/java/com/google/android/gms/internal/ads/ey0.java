// Stands in for a Mobile Ads SDK signal response.
package com.google.android.gms.internal.ads;

public final class ey0 {
    public ey0(int kind, Object value) {
    }
}
