// Stands in for a Mobile Ads SDK request timing listener.
package com.google.android.gms.internal.ads;

public interface f10 {
    void e(long startMillis, int code);

    void l(String name, long startMillis, int code);
}
