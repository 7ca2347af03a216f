package com.galvano.browser.content.widget.url;

/**
 * Completes an address typed by hand.
 */
public class UrlFixer {

    /**
     * "example.com" becomes "http://example.com"; an address with a scheme stays as it is.
     */
    public static String fixUrl(String url) {
        if (url == null) {
            return null;
        }
        String fixed = url.trim();
        if (!fixed.contains("://")) {
            fixed = "http://" + fixed;
        }
        return fixed;
    }
}
