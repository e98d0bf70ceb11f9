// Stands in for a Mobile Ads SDK web view.
package com.google.android.gms.internal.ads;

public class j00 {
    public void C0() {
    }
}
