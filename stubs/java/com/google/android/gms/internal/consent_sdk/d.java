// Stands in for the datatransport event uploader (uploads nothing here; a..i are its dependencies).
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import java.util.concurrent.Executor;

import ads.util.AdUtils;

public class d {
    public final Object a;
    public final Object c;
    public final Object d;
    public final Object f;
    public final Object g;
    public final Object i;

    /**
     * Drops registry, executor and uptimeClock; the real uploader keeps every dependency.
     */
    public d(Context context, Object registry, Object eventStore, Object scheduler, Executor executor, Object guard,
            AdUtils clock, AdUtils uptimeClock, Object metrics) {
        this.a = context;
        this.c = eventStore;
        this.d = scheduler;
        this.f = guard;
        this.g = clock;
        this.i = metrics;
    }

    public void j(Object transportContext, int attemptNumber) {
    }
}
