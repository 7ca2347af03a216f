package com.galvano.browser.cache;

import com.galvano.browser.home.cache.BitmapCache;
import com.galvano.browser.home.cache.ObjectCache;

/**
 * Sets up the memory and disk caches on the startup thread, before the home data first needs them.
 */
public class CacheInitializer {

    public static void init() {
        ObjectCache.getInstance();
        BitmapCache.getInstance();
    }
}
