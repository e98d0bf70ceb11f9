// Stands in for a Mobile Ads SDK signal config.
package com.google.android.gms.internal.ads;

public class q60 {
    public Object b() {
        return null;
    }
}
