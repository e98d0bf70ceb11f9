/*
 * Wraps a single source into one of three results selected by kind: an i90 over a TimeSetListener
 * plus ay.a, a ServiceWrapper over an ne0, or an ExecutorFunction over the source's a() value.
 * SignalGenerator reads the source field directly and builds its own ExecutorFunction the same
 * way.
 */
package app.factory;

import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.e41;
import com.google.android.gms.internal.ads.hs1;
import com.google.android.gms.internal.ads.i90;
import com.google.android.gms.internal.ads.is1;
import com.google.android.gms.internal.ads.ms1;
import com.google.android.gms.internal.ads.ne0;
import com.google.android.gms.internal.ads.vw;
import com.google.android.gms.internal.ads.zx;

public final class ServiceFactory implements is1 {
    public final int kind;
    /**
     * Declared as ms1 but cast to hs1 for kinds 0 and 1 and to vw otherwise, so the object passed
     * in must match its kind or the cast throws ClassCastException.
     */
    public final ms1 source;

    public ServiceFactory(ms1 source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object d() {
        switch (this.kind) {
            case 0 -> {
                TimeSetListener listener = (TimeSetListener) ((hs1) source).d();
                zx executor = ay.a;
                e41.x(executor);
                return new i90(listener, executor);
            }
            case 1 -> {
                return new ServiceWrapper((ne0) ((hs1) this.source).d());
            }
            default -> {
                zx executor = ay.a;
                e41.x(executor);
                // Reached by any kind other than 0 or 1; the leading 0 is the same value
                // SignalGenerator passes.
                return new ExecutorFunction(0, executor, ((vw) source).a());
            }
        }

    }
}
