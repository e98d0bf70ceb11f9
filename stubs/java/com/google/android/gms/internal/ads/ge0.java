// Stands in for a Mobile Ads SDK event recorder.
package com.google.android.gms.internal.ads;

public class ge0 {
    public void c(String code, long timeMillis) {
    }
}
