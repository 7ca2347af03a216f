package com.galvano.browser.home.cache;

/**
 * File store of the home loaders. Its callers only create it; the files live in BitmapCache.
 */
public class CacheStore {

    public CacheStore() {
    }
}
