// Stands in for a Mobile Ads SDK ad loader (loads nothing).
package com.google.android.gms.internal.ads;

import android.content.Context;

public class su {
    public Object j;

    public su(int kind, Context context, Object adUnit) {
    }

    public void r(d3.a_2 request) {
    }
}
