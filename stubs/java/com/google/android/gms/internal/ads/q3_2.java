// Stands in for a GMS clearcut log writer.
package com.google.android.gms.internal.ads;

public final class q3_2 {
    public int b;

    public q3_2(xw0 target, byte[] bytes) {
    }

    public void b() {
    }
}
