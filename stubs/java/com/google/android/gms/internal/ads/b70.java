// Stands in for a Mobile Ads SDK loader dependency.
package com.google.android.gms.internal.ads;

public class b70 {
}
