// Stands in for the Play Billing logger.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class s_2 {
    public static void h(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
