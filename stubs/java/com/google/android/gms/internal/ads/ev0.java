// Stands in for a Mobile Ads SDK JS method handler.
package com.google.android.gms.internal.ads;

import org.json.JSONObject;

public interface ev0 {
    void g(String method, JSONObject data);
}
