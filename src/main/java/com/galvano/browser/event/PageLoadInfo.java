/*
 * Immutable pairing of a WebView with a URL; both fields are private, with no accessors.
 */
package com.galvano.browser.event;

import android.webkit.WebView;

/**
 * 页面相关信息.
 */
public class PageLoadInfo {

    private final WebView webView;
    private final String url;

    public PageLoadInfo(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
