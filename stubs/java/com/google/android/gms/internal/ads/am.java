// Stands in for the Mobile Ads SDK flag table: every flag is off (false, 0 or "").
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class am {
    public static final wl a = new wl(Boolean.FALSE);
    public static final wl Ve = new wl(Boolean.FALSE);
    public static final wl D5 = new wl(Boolean.FALSE);
    public static final wl C5 = new wl(Boolean.FALSE);
    public static final wl H6 = new wl(0);
    public static final wl X7 = new wl(Boolean.FALSE);
    public static final wl fd = new wl(Boolean.FALSE);
    public static final wl Mc = new wl(Boolean.FALSE);
    public static final wl v4 = new wl(Boolean.FALSE);
    public static final wl w4 = new wl(Boolean.FALSE);
    public static final wl f9 = new wl(Boolean.FALSE);
    public static final wl g9 = new wl(Boolean.FALSE);
    public static final wl h9 = new wl(Boolean.FALSE);
    public static final wl i9 = new wl(Boolean.FALSE);
    public static final wl j9 = new wl(Boolean.FALSE);
    public static final wl m9 = new wl(Boolean.FALSE);
    public static final wl n9 = new wl(Boolean.FALSE);
    public static final wl o9 = new wl(Boolean.FALSE);
    public static final wl p9 = new wl("");
    public static final wl q9 = new wl(0);
    public static final wl r9 = new wl(Boolean.FALSE);
    public static final wl l7 = new wl(Boolean.FALSE);

    /** Loads the flags for a context: nothing to load here. */
    public static void a(Context context) {
    }
}
