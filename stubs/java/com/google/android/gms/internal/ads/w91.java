// Stands in for a Mobile Ads SDK future-callback runner.
package com.google.android.gms.internal.ads;

public final class w91 implements Runnable {
    public w91(int kind, pr0 future, v91 callback) {
    }

    @Override
    public void run() {
    }
}
