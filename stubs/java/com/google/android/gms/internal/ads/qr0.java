// Stands in for the Mobile Ads SDK task type.
package com.google.android.gms.internal.ads;

public enum qr0 {
    GENERATE_SIGNALS
}
