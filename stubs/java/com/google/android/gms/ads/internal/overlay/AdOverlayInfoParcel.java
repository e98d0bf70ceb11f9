// Stands in for the Mobile Ads SDK AdOverlayInfoParcel.
package com.google.android.gms.ads.internal.overlay;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import client.AdCallback;
import com.google.android.gms.internal.ads.l90;
import overlay.ActivityCallback;
import overlay.OpenGmsg;

public final class AdOverlayInfoParcel implements Parcelable {
    public int r;
    public Object j;
    public AdCallback i;
    public l90 B;
    public Host k;
    public OpenGmsg h;
    public ActivityCallback p;
    public String x;
    public Options t;

    public interface Host {
        Activity h();
    }

    public static final class Options {
        public boolean k;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing in this stub, unlike the SDK class, which writes its fields into the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
