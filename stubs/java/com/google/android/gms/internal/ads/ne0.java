// Stands in for the Mobile Ads SDK event helper.
package com.google.android.gms.internal.ads;

public class ne0 {
}
