// Stands in for the Mobile Ads SDK ad click tracker.
package com.google.android.gms.internal.ads;

public class ie0 {
}
