// Stands in for a Mobile Ads SDK serial executor.
package com.google.android.gms.internal.ads;

public class wh0 {
    public void a(Runnable task) {
        task.run();
    }
}
