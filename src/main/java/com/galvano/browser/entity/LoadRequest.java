package com.galvano.browser.entity;

import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import com.galvano.browser.utils.UrlUtil;

/**
 * A url to load. rawUrl is the text as given; getUrl is the same after UrlUtil.fixUrl.
 * normalizeUrl gives the form history and bookmarks are keyed by, cached once init has run.
 */
public class LoadRequest {
    private static LruCache<String, String> normalizedCache;

    public String rawUrl;

    public LoadRequest(String url) {
        this.rawUrl = url;
    }

    public String getUrl() {
        return rawUrl == null ? null : UrlUtil.fixUrl(rawUrl).trim();
    }

    public static synchronized void init() {
        if (normalizedCache == null) {
            normalizedCache = new LruCache<>(128);
        }
    }

    /**
     * Called when the background start is done; the cache is ready from then on.
     */
    public static void startLoading() {
        init();
    }

    public static synchronized void clearCache() {
        if (normalizedCache != null) {
            normalizedCache.evictAll();
        }
    }

    /**
     * Trims the url, lower-cases scheme and host, drops the fragment and a bare trailing "/".
     * "HTTP://Example.com/#top" gives "http://example.com".
     */
    public static String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String key = url;
        synchronized (LoadRequest.class) {
            if (normalizedCache != null) {
                String cached = normalizedCache.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        String result = url.trim();
        int hash = result.indexOf('#');
        if (hash >= 0) {
            result = result.substring(0, hash);
        }
        Uri uri = Uri.parse(result);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        int hostStart = (scheme != null && host != null) ? result.indexOf(host, scheme.length()) : -1;
        if (hostStart >= 0) {
            result = scheme.toLowerCase() + result.substring(scheme.length(), hostStart)
                    + host.toLowerCase() + result.substring(hostStart + host.length());
            if (result.endsWith("/") && result.indexOf('/', scheme.length() + 3) == result.length() - 1) {
                result = result.substring(0, result.length() - 1);
            }
        }
        synchronized (LoadRequest.class) {
            if (normalizedCache != null) {
                normalizedCache.put(key, result);
            }
        }
        return result;
    }
}
