/*
 * Builds a signal-generation chain and returns its pr0 result. It asks the sr0 from signalSource
 * to run with the GENERATE_SIGNALS type and the config from configProvider. It maps the outcome
 * through an ExecutorFunction made from the helper's source and passes an integer flag value to
 * q() before r() yields the result. Before returning, it registers a callback that pairs the
 * result with a MultiCallbackAdapter around the q90 client.
 */
package app.factory;

import client.AdConfig;

import app.profile.MultiCallbackAdapter;

import com.google.android.gms.internal.ads.am;
import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.e41;
import com.google.android.gms.internal.ads.hj;
import com.google.android.gms.internal.ads.hs1;
import com.google.android.gms.internal.ads.is1;
import com.google.android.gms.internal.ads.pr0;
import com.google.android.gms.internal.ads.q60;
import com.google.android.gms.internal.ads.q90;
import com.google.android.gms.internal.ads.qr0;
import com.google.android.gms.internal.ads.s50;
import com.google.android.gms.internal.ads.sr0;
import com.google.android.gms.internal.ads.t8;
import com.google.android.gms.internal.ads.vw;
import com.google.android.gms.internal.ads.w91;
import com.google.android.gms.internal.ads.wl;
import com.google.android.gms.internal.ads.zx;

public final class SignalGenerator implements is1 {
    public final ServiceFactory helper;
    public final s50 configProvider;
    public final hs1 clientSource;
    public final hs1 signalSource;

    public SignalGenerator(hs1 signalSource, ServiceFactory helper, s50 configProvider, hs1 clientSource) {
        this.signalSource = signalSource;
        this.helper = helper;
        this.configProvider = configProvider;
        this.clientSource = clientSource;
    }

    @Override
    public final Object d() {
        sr0 signalService = (sr0) signalSource.d();
        zx executor = ay.a;
        e41.x(executor);
        // Reads helper.source directly instead of calling helper.d(), so helper must hold a vw
        // source; this mirrors ServiceFactory's default branch.
        t8 params = ((vw) helper.source).a();
        ExecutorFunction transform = new ExecutorFunction(0, executor, params);
        q60 config = configProvider.b();
        q90 client = (q90) clientSource.d();
        qr0 signalType = qr0.GENERATE_SIGNALS;
        hj task = signalService.a(config.b(), signalType).i(transform);
        wl flag = am.H6;
        // The am.H6 value is read from the flag store on every call and cast to Integer, so the
        // stored value must be an Integer or the cast fails.
        pr0 result = task.q(((Integer) AdConfig.instance.flagStore.read(flag)).intValue()).r();
        MultiCallbackAdapter adapter = new MultiCallbackAdapter(client);
        // The callback is registered with the same ay.a executor used by the transform, and only
        // after the chain is fully built.
        result.c(new w91(0, result, adapter), executor);
        return result;
    }
}
