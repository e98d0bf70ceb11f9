// Stands in for a Mobile Ads SDK cache provider.
package com.google.android.gms.internal.ads;

public interface nm extends is1 {
    Object a();
}
