// Stands in for a Mobile Ads SDK queued store task.
package com.google.android.gms.internal.ads;

public final class ea0 implements Runnable {
    public ea0(int kind, wh0 executor, Object event) {
    }

    @Override
    public void run() {
    }
}
