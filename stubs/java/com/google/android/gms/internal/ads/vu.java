// Stands in for the Mobile Ads SDK crash reporter.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class vu {
    public static vu a(Context context) {
        return new vu();
    }

    public void c(String where, Throwable error) {
    }
}
