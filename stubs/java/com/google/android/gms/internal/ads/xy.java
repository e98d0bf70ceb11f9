// Stands in for a Mobile Ads SDK string flag (empty).
package com.google.android.gms.internal.ads;

public final class xy {
    public static final Flag o = new Flag();

    public static final class Flag {
        public Object q() {
            return "";
        }
    }
}
