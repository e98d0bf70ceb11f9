// Stands in for the Mobile Ads SDK future callback.
package com.google.android.gms.internal.ads;

public interface v91 {
    void u_3(Object result);

    default void A(Throwable error) {
    }
}
