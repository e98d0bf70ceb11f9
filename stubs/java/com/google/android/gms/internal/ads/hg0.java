// Stands in for a Mobile Ads SDK component.
package com.google.android.gms.internal.ads;

import android.content.Context;

import adutil.ClientInfo;

public final class hg0 {
    public hg0(Context context, ClientInfo info, zx executor) {
    }
}
