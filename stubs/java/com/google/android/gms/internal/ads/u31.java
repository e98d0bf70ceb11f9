// Stands in for a Mobile Ads SDK overlay event.
package com.google.android.gms.internal.ads;

public final class u31 {
    public int a;
    public String b;
}
