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
        if (!fixed.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")
                || fixed.matches("(?s)[^:/?#]+:\\d*([/?#].*)?")) {
            fixed = "http://" + fixed;
        }
        return fixed;
    }
}
