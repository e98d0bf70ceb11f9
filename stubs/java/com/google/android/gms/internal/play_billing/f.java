// Stands in for the Play Billing parcel helper's marker constant.
package com.google.android.gms.internal.play_billing;

public final class f {
    public static final int a = 0;
}
