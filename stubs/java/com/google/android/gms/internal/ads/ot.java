// Stands in for the Mobile Ads SDK task failure logger.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

public final class ot {
    public static void j(g4.a_2 task, String name, Executor executor) {
    }
}
