// Stands in for the Mobile Ads SDK task graph.
package com.google.android.gms.internal.ads;

public class sr0 {
    public hj a(Object input, qr0 type) {
        return new hj();
    }
}
