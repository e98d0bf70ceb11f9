// Stands in for a Mobile Ads SDK ping listener.
package com.google.android.gms.internal.ads;

public interface ds0 {
}
