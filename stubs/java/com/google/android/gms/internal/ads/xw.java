// Stands in for a Mobile Ads SDK recorder holder.
package com.google.android.gms.internal.ads;

public class xw {
    public Object l;
}
