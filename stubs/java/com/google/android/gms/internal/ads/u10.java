// Stands in for the Mobile Ads SDK context provider.
package com.google.android.gms.internal.ads;

import android.content.Context;

public interface u10 extends ms1 {
    Context a();
}
