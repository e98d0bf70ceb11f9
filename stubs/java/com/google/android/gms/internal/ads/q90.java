// Stands in for a Mobile Ads SDK signal callback.
package com.google.android.gms.internal.ads;

public class q90 implements sn1 {
    @Override
    public void N1(Object result) {
    }
}
