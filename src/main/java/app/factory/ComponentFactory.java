/*
 * Produces one of three objects from a Context source and a ClientInfo source, picked by kind: a
 * CheckBoxClickListener that also gets the AdConfig registry list, an xf0, or an hg0 that also
 * gets the ay.a executor. Both sources are queried on each d() call, and nothing is kept between
 * calls.
 */
package app.factory;

import client.AdConfig;

import adutil.ClientInfo;

import android.content.Context;

import com.google.android.gms.internal.ads.am;
import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.e41;
import com.google.android.gms.internal.ads.hg0;
import com.google.android.gms.internal.ads.is1;
import com.google.android.gms.internal.ads.u10;
import com.google.android.gms.internal.ads.wl;
import com.google.android.gms.internal.ads.xf0;
import com.google.android.gms.internal.ads.z10;
import com.google.android.gms.internal.ads.zx;

import java.util.ArrayList;

public final class ComponentFactory implements is1 {
    public final int kind;

    public final u10 contextSource;
    public final z10 sessionSource;

    public ComponentFactory(u10 contextSource, z10 sessionSource, int kind) {
        this.kind = kind;
        this.contextSource = contextSource;
        this.sessionSource = sessionSource;
    }

    @Override
    public final Object d() {
        int selected = kind;
        z10 session = sessionSource;
        u10 contextProvider = contextSource;
        switch (selected) {
            case 0 -> {
                Context context = contextProvider.a();
                wl flag = am.a;
                // The list is fetched from the static AdConfig.instance registry each time this
                // branch runs, so it reflects the registry at call time.
                ArrayList arrayList = AdConfig.instance.registry.asList();
                ClientInfo info = session.a();
                return new CheckBoxClickListener(context, arrayList, info);
            }
            case 1 -> {
                Context context = contextProvider.a();
                ClientInfo info = session.a();
                return new xf0(context, info);
            }
            // Every kind other than 0 and 1 builds an hg0, e.g. kind 2 or kind 7.
            default -> {
                Context context = contextProvider.a();
                ClientInfo info = session.a();
                zx executor = ay.a;
                e41.x(executor);
                return new hg0(context, info, executor);
            }
        }

    }
}
