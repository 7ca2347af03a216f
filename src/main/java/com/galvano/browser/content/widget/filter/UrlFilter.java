package com.galvano.browser.content.widget.filter;

import android.net.Uri;

/**
 * Which addresses a download may be fetched from.
 */
public class UrlFilter {

    /**
     * Only http and https addresses with a host.
     */
    public static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }
}
