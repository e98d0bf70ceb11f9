// Stands in for the Mobile Ads SDK overlay listener.
package com.google.android.gms.internal.ads;

public interface l90 {
    void B();
}
