package com.google.android.gms.internal.ads;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's secure key-value store (i: cache map, h_3: the "avs_mobile_secure_v1" preferences),
 * also used as a KIS response pair (h_3: JSON body, i: headers).
 */
public final class nw1 {
    public Object h_3;
    public Object i;

    public nw1(int kind) {
    }

    public nw1(JSONObject body, LinkedHashMap headers) {
        this.h_3 = body;
        this.i = headers;
    }

    private Map<String, Object> cache() {
        return (Map<String, Object>) this.i;
    }

    /** The stored value, "" when absent. */
    public synchronized String e(String key) {
        Object cached = cache().get(key);
        if (cached == null) {
            cached = ((SharedPreferences) this.h_3).getString(key, "");
            cache().put(key, cached);
        }
        return (String) cached;
    }

    public synchronized void i(String key, String value) {
        ((SharedPreferences) this.h_3).edit().putString(key, value).apply();
        cache().put(key, value);
    }

    public synchronized void m(String key) {
        ((SharedPreferences) this.h_3).edit().remove(key).apply();
        cache().remove(key);
    }

    /** Registers a saved-state provider under its key. */
    public synchronized void k(String key, Object provider) {
        if (cache().putIfAbsent(key, provider) != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }
}
