// Stands in for a Mobile Ads SDK JS message target.
package com.google.android.gms.internal.ads;

public class bp0 {
    public Object i;
}
