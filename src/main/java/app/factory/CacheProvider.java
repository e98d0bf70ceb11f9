/*
 * Assembles one of two large objects from injected sources, and which constructor runs fixes kind:
 * the first sets 0 so d() builds a LoaderComponent, the second sets 1 so d() delegates to
 * buildComponent for a ck0. Both paths share the same fields, but each field holds a different
 * dependency per kind and is cast to a different type. Every build calls d() or a() on its sources
 * at that moment and adds the static executor ay.a.
 */
package app.factory;

import android.content.Context;

import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.ck0;
import com.google.android.gms.internal.ads.e41;
import com.google.android.gms.internal.ads.hs1;
import com.google.android.gms.internal.ads.is1;
import com.google.android.gms.internal.ads.js1;
import com.google.android.gms.internal.ads.m30;
import com.google.android.gms.internal.ads.ms1;
import com.google.android.gms.internal.ads.nm;
import com.google.android.gms.internal.ads.u10;
import com.google.android.gms.internal.ads.z10;

import java.util.concurrent.ScheduledExecutorService;

public final class CacheProvider implements is1 {
    // 0 builds a LoaderComponent, 1 builds a ck0
    public final int kind;
    /**
     * For kind 0 this is a js1 read through its a field; for kind 1 buildComponent casts it to
     * u10, so the ms1 passed to the second constructor must be a u10 at runtime or a
     * ClassCastException is thrown.
     */
    public final ms1 owner;
    public final hs1 adSource;
    public final hs1 workerSource;
    public final hs1 clockSource;
    public final ms1 contextSource;
    public final hs1 pool;
    /**
     * Holds an nm for kind 0 and an m30 for kind 1; the parameter types of the two constructors
     * guarantee the matching casts in d() and buildComponent.
     */
    public final is1 cacheSource;
    public final hs1 configSource;
    public final ms1 executorSource;
    public final hs1 extraSource;
    public final hs1 policySource;
    public final hs1 settingsSource;

    /**
     * Kind-0 constructor; its argument order differs both from the field order and from the kind-1
     * constructor, so callers must follow these positions.
     */
    public CacheProvider(js1 owner, u10 contextSource, hs1 adSource, hs1 configSource,
                         hs1 workerSource, hs1 clockSource, hs1 settingsSource,
                         z10 executorSource, nm cacheSource, hs1 policySource, hs1 pool,
                         hs1 extraSource) {
        kind = 0;
        this.owner = owner;
        this.contextSource = contextSource;
        this.adSource = adSource;
        this.configSource = configSource;
        this.workerSource = workerSource;
        this.clockSource = clockSource;
        this.settingsSource = settingsSource;
        this.executorSource = executorSource;
        this.cacheSource = cacheSource;
        this.policySource = policySource;
        this.pool = pool;
        this.extraSource = extraSource;
    }

    /**
     * Builds the kind-1 result from the Context in owner, d() on each hs1 or ms1 source and a() on
     * the m30 cache source. Java evaluates the ck0 arguments left to right, so the sources are
     * asked for their values in the ck0 parameter order, with ay.a as the plain executor and
     * executorSource supplying the scheduled one.
     */
    public ck0 buildComponent() {
        Context context = ((u10) owner).a();
        com.google.android.gms.internal.ads.sr0 signalService = (com.google.android.gms.internal.ads.sr0) ((hs1) adSource).d();
        com.google.android.gms.internal.ads.yj0 configDependency = (com.google.android.gms.internal.ads.yj0) ((hs1) configSource).d();
        com.google.android.gms.internal.ads.b70 workerDependency = (com.google.android.gms.internal.ads.b70) ((hs1) workerSource).d();
        com.google.android.gms.internal.ads.ht0 clockDependency = (com.google.android.gms.internal.ads.ht0) ((hs1) clockSource).d();
        com.google.android.gms.internal.ads.it0 contextDependency = (com.google.android.gms.internal.ads.it0) ((ms1) contextSource).d();
        com.google.android.gms.internal.ads.h50 settingsDependency = (com.google.android.gms.internal.ads.h50) ((hs1) settingsSource).d();
        com.google.android.gms.internal.ads.zx executor = ay.a;
        e41.x(executor);
        return new com.google.android.gms.internal.ads.ck0(context, signalService, configDependency, workerDependency, clockDependency, contextDependency, settingsDependency, executor, (ScheduledExecutorService) ((ms1) executorSource).d(), (com.google.android.gms.internal.ads.oi0) ((hs1) policySource).d(), (com.google.android.gms.internal.ads.ds0)
                pool.d(), ((com.google.android.gms.internal.ads.m30) cacheSource).a(), (com.google.android.gms.internal.ads.ge0) ((hs1) extraSource).d());
    }

    @Override
    public final Object d() {
        // The constructors only ever set 0 or 1, so the default branch is the kind-1 path.
        switch (kind) {
            case 0 -> {
                // The js1's a field is read directly and cast; owner itself is not called here.
                com.google.android.gms.internal.ads.f20 instance = (com.google.android.gms.internal.ads.f20) ((js1) owner).a;
                Context context = ((u10) contextSource).a();
                com.google.android.gms.internal.ads.vf adDependency = (com.google.android.gms.internal.ads.vf) adSource.d();
                com.google.android.gms.internal.ads.rq0 configDependency = (com.google.android.gms.internal.ads.rq0) ((hs1) configSource).d();
                com.google.android.gms.internal.ads.zx executor = ay.a;
                e41.x(executor);
                return new LoaderComponent(instance, context, adDependency, configDependency, executor, (ScheduledExecutorService) ((hs1) workerSource).d(), (com.google.android.gms.internal.ads.ne0) ((hs1) clockSource).d(), (com.google.android.gms.internal.ads.it0) ((hs1) settingsSource).d(), ((z10) executorSource).a(),

                        ((com.google.android.gms.internal.ads.nm) cacheSource).a(), (com.google.android.gms.internal.ads.jq0) ((hs1) policySource).d(), (LoaderConfig) pool.d(),
                        (CheckBoxClickListener) ((hs1) extraSource).d());
            }
            default -> {
                return buildComponent();
            }
        }
    }

    /**
     * Kind-1 constructor, whose fields are consumed by buildComponent; the owner passed here must
     * be a u10 at runtime.
     */
    public CacheProvider(ms1 owner, hs1 adSource, hs1 configSource, hs1 workerSource,
                         hs1 clockSource, ms1 contextSource, hs1 settingsSource,
                         ms1 executorSource, hs1 policySource, hs1 pool, m30 cacheSource,
                         hs1 extraSource) {
        kind = 1;
        this.owner = owner;
        this.adSource = adSource;
        this.configSource = configSource;
        this.workerSource = workerSource;
        this.clockSource = clockSource;
        this.contextSource = contextSource;
        this.settingsSource = settingsSource;
        this.executorSource = executorSource;
        this.policySource = policySource;
        this.pool = pool;
        this.cacheSource = cacheSource;
        this.extraSource = extraSource;
    }
}
