// Stands in for the ExoPlayer brand name formatter.
package com.google.android.gms.internal.ads;

public final class nr0 {
    public static String a(int brand) {
        return Integer.toHexString(brand);
    }
}
