// Stands in for a Mobile Ads SDK ping store.
package com.google.android.gms.internal.ads;

public class gt0 {
    public wh0 a;
}
