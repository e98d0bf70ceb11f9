// Stands in for the Mobile Ads SDK / GMS base Handler.
package com.google.android.gms.internal.ads;

import android.os.Handler;
import android.os.Looper;

public class fx0 extends Handler {
    public fx0(Looper looper, int kind) {
        super(looper);
    }
}
