// Stands in for a Mobile Ads SDK loader component.
package app.factory;

import android.content.Context;

import adutil.ClientInfo;
import com.google.android.gms.internal.ads.f20;
import com.google.android.gms.internal.ads.it0;
import com.google.android.gms.internal.ads.jq0;
import com.google.android.gms.internal.ads.ne0;
import com.google.android.gms.internal.ads.rq0;
import com.google.android.gms.internal.ads.vf;
import com.google.android.gms.internal.ads.zx;

import java.util.concurrent.ScheduledExecutorService;

public final class LoaderComponent {
    public LoaderComponent(f20 instance, Context context, vf ads, rq0 config, zx executor, ScheduledExecutorService scheduler,
            ne0 events, it0 pinger, ClientInfo info, Object cache, jq0 policy, LoaderConfig loaderConfig,
            CheckBoxClickListener flags) {
    }
}
