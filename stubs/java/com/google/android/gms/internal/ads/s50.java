// Stands in for a Mobile Ads SDK signal config provider.
package com.google.android.gms.internal.ads;

public class s50 {
    public q60 b() {
        return new q60();
    }
}
