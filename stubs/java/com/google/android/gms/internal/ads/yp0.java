// Stands in for a Mobile Ads SDK ad configuration.
package com.google.android.gms.internal.ads;

public class yp0 {
    public boolean N;
    public boolean i0;
    public int x0;
}
