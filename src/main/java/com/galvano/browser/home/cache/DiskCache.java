package com.galvano.browser.home.cache;

/**
 * The disk cache under the name the session restore reads it by; the store is BitmapCache.
 */
public class DiskCache {

    public static BitmapCache getInstance() {
        return BitmapCache.getInstance();
    }
}
