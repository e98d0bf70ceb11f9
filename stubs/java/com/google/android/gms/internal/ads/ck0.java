// Stands in for a Mobile Ads SDK loader component.
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

public final class ck0 {
    public ck0(Context context, sr0 signals, yj0 config, b70 worker, ht0 clock, it0 pinger, h50 settings, zx executor,
            ScheduledExecutorService scheduler, oi0 policy, ds0 pool, Object cache, ge0 extra) {
    }
}
