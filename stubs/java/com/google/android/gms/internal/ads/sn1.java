// Stands in for a Mobile Ads SDK result sink.
package com.google.android.gms.internal.ads;

public interface sn1 {
    void N1(Object result);
}
