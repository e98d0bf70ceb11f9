// Stands in for a GMS lazy log payload.
package com.google.android.gms.internal.ads;

public class ud extends yn1 {
    @Override
    public Object c() {
        return new xd();
    }
}
