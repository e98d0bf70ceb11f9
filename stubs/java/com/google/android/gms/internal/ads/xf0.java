// Stands in for a Mobile Ads SDK component.
package com.google.android.gms.internal.ads;

import android.content.Context;

import adutil.ClientInfo;

public final class xf0 {
    public xf0(Context context, ClientInfo info) {
    }
}
