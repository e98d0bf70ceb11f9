// Stands in for a GMS log payload.
package com.google.android.gms.internal.ads;

public class xd {
    public byte[] b() {
        return new byte[0];
    }
}
