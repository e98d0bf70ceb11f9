// Stands in for the Mobile Ads SDK listening executor.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

public interface zx extends Executor {
}
