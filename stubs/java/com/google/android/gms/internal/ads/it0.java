// Stands in for the Mobile Ads SDK URL pinger (pings nothing here).
package com.google.android.gms.internal.ads;

public class it0 {
    public void b(String url, Object config, ds0 listener, Object extra) {
    }
}
