package com.galvano.browser.home.cache;

import android.util.LruCache;

/**
 * In-memory cache of loaded objects (home data, bitmaps), keyed by request type name or URL. The
 * least recently used entries go first once it holds 64.
 */
public class ObjectCache {

    private static ObjectCache instance;

    private final LruCache<String, Object> cache = new LruCache<String, Object>(64);

    public static synchronized ObjectCache getInstance() {
        if (instance == null) {
            instance = new ObjectCache();
        }
        return instance;
    }

    public boolean contains(String key) {
        return key != null && cache.get(key) != null;
    }

    public Object get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Object value) {
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }

    public void clear() {
        cache.evictAll();
    }

    public void release() {
        clear();
    }
}
