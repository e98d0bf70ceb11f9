// Stands in for the Play Billing AIDL stub base (a Binder that hands transactions to H0).
package com.google.android.gms.internal.play_billing;

import android.os.Binder;
import android.os.Parcel;

public abstract class e_2 extends Binder {
    public e_2(String descriptor, int kind) {
        attachInterface(null, descriptor);
    }

    public abstract boolean H0(Parcel parcel, int code);

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return H0(data, code);
    }
}
