// Stands in for the Mobile Ads SDK offline-crawler store factory.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class hy0 {
    public static gy0 f(Context context) {
        return new gy0();
    }
}
