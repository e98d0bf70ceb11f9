// Stands in for a Mobile Ads SDK node holder.
package com.google.android.gms.internal.ads;

public class f {
    public Object i;
    public Object j_3;
    public Object k;
    public Object h;
}
