// Stands in for the Mobile Ads SDK executors.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ay {
    public static final zx a = Executors.newSingleThreadExecutor()::execute;
    public static final Executor h = a;
}
