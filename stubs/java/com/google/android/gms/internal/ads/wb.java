// Stands in for a Mobile Ads SDK stored ping.
package com.google.android.gms.internal.ads;

public final class wb {
    public wb(long timeMillis, String adUnit, String url, int value) {
    }
}
