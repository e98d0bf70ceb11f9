// Stands in for the Mobile Ads SDK client-info provider.
package com.google.android.gms.internal.ads;

import adutil.ClientInfo;

public interface z10 extends ms1 {
    ClientInfo a();
}
