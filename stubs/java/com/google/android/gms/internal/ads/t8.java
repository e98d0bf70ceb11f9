// Stands in for the Mobile Ads SDK signal parameters.
package com.google.android.gms.internal.ads;

public class t8 {
}
