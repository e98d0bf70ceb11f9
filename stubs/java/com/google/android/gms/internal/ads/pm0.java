// Stands in for an ExoPlayer parsable byte array.
package com.google.android.gms.internal.ads;

public final class pm0 {
    public final byte[] a;

    public pm0(int size) {
        this.a = new byte[size];
    }
}
