// Stands in for dagger Preconditions.checkNotNullFromProvides.
package com.google.android.gms.internal.ads;

public final class e41 {
    public static Object x(Object value) {
        if (value == null) throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        return value;
    }
}
