// Stands in for a Mobile Ads SDK event listener.
package com.google.android.gms.internal.ads;

public interface nb {
    void b(ob event);
}
