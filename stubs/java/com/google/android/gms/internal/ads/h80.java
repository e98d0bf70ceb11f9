// Stands in for the Mobile Ads SDK error logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class h80 {
    public static void m(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
