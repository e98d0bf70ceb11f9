// Stands in for a GMS binder proxy.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;

public class xh {
    public IBinder i;
    public String j;

    public Parcel y1() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(j);
        return parcel;
    }
}
