// Stands in for an obfuscated-string decoder of the Mobile Ads SDK.
package com.google.android.gms.internal.ads;

public final class tc {
    public static String a(String text) {
        return text;
    }
}
