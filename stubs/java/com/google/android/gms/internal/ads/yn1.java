// Stands in for a GMS lazy value.
package com.google.android.gms.internal.ads;

public abstract class yn1 {
    public abstract Object c();
}
