// Stands in for a Mobile Ads SDK cache provider.
package com.google.android.gms.internal.ads;

public interface m30 extends is1 {
    Object a();
}
