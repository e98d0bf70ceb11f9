// Stands in for a Mobile Ads SDK GMS-signal store (nothing stored here).
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class iy0 {
    public static iy0 f(Context context) {
        return new iy0();
    }

    public void g() {
    }
}
