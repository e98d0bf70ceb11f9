// Stands in for the Mobile Ads SDK debug-log updater.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class rx {
    public rx(Context context) {
    }

    public g4.a_2 k() {
        return new g4.a_2();
    }
}
