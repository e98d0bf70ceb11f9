// Stands in for a Mobile Ads SDK listenable future.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

public class pr0 {
    public void c(Runnable listener, Executor executor) {
        executor.execute(listener);
    }
}
