package com.google.android.gms.internal.ads;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's secure key-value store (entries: cache map, data: the "avs_mobile_secure_v1"
 * preferences), also used as a KIS response pair (data: JSON body, entries: headers).
 */
public final class SecureStore {
    public Object data;
    public Object entries;

    public SecureStore(int kind) {
    }

    public SecureStore(JSONObject body, LinkedHashMap headers) {
        this.data = body;
        this.entries = headers;
    }

    private Map<String, Object> cache() {
        return (Map<String, Object>) this.entries;
    }

    /** The stored value, "" when absent. */
    public synchronized String get(String key) {
        Object cached = cache().get(key);
        if (cached == null) {
            cached = ((SharedPreferences) this.data).getString(key, "");
            cache().put(key, cached);
        }
        return (String) cached;
    }

    public synchronized void put(String key, String value) {
        ((SharedPreferences) this.data).edit().putString(key, value).apply();
        cache().put(key, value);
    }

    public synchronized void remove(String key) {
        ((SharedPreferences) this.data).edit().remove(key).apply();
        cache().remove(key);
    }

    /** Registers a saved-state provider under its key. */
    public synchronized void registerProvider(String key, Object provider) {
        if (cache().putIfAbsent(key, provider) != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }
}
