// Stands in for a dagger-style provider of the Mobile Ads SDK.
package com.google.android.gms.internal.ads;

public interface is1 {
    Object d();
}
