// Stands in for a Mobile Ads SDK offline-crawler store (nothing stored here).
package com.google.android.gms.internal.ads;

public class gy0 {
    public void c(boolean clearAll) {
    }
}
