// Stands in for an ExoPlayer int list.
package com.google.android.gms.internal.ads;

public final class e81 {
    public static final e81 j = new e81(new int[0], 0);
    public final int[] values;
    public final int i;

    public e81(int[] values, int size) {
        this.values = values;
        this.i = size;
    }

    public int a(int index) {
        return values[index];
    }
}
