// Stands in for the datatransport backend HTTP response (status, redirect, retry-after).
package com.google.android.gms.internal.ads;

import java.net.URL;

public final class v7 {
    public v7(int status, URL redirect, long retryAfterMillis) {
    }
}
