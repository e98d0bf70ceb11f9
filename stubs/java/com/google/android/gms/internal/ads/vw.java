// Stands in for a Mobile Ads SDK signal-parameter provider.
package com.google.android.gms.internal.ads;

public interface vw extends ms1 {
    t8 a();
}
