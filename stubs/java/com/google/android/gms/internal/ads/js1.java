// Stands in for a dagger-style instance factory of the Mobile Ads SDK.
package com.google.android.gms.internal.ads;

public class js1 implements ms1 {
    public Object a;

    @Override
    public Object d() {
        return a;
    }
}
