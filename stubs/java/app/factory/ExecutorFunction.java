// Stands in for a Mobile Ads SDK async transform bound to an executor.
package app.factory;

import com.google.android.gms.internal.ads.zx;

public final class ExecutorFunction {
    public ExecutorFunction(int kind, zx executor, Object params) {
    }
}
