// Stands in for a Mobile Ads SDK event-helper wrapper.
package app.factory;

import com.google.android.gms.internal.ads.ne0;

public final class ServiceWrapper {
    public ServiceWrapper(ne0 helper) {
    }
}
