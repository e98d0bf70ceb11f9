// Stands in for a Mobile Ads SDK error result.
package com.google.android.gms.internal.ads;

public final class sb1 {
    public sb1(String message, int code) {
    }
}
