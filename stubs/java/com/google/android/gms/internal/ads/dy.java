// Stands in for a Mobile Ads SDK event dispatcher.
package com.google.android.gms.internal.ads;

public class dy {
    public void b(ob event) {
    }
}
