// Stands in for a Mobile Ads SDK flag holder (off).
package com.google.android.gms.internal.ads;

public final class bn {
    public static final an j = an.a;
}
