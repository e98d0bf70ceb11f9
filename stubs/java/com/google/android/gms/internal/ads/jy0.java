// Stands in for a Mobile Ads SDK web-view signal store (nothing stored here).
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class jy0 {
    public static jy0 e(Context context) {
        return new jy0();
    }

    public void p() {
    }
}
