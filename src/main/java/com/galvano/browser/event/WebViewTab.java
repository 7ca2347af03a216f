/*
 * Immutable holder tying a WebView to a string tag and an AdBlocker. Its fields are final and
 * public, with getters returning the same references, and AdBlockEventRelay forwards instances to
 * PBAdBlocker.
 */
package com.galvano.browser.event;

import android.webkit.WebView;

import kk.cc.antivirus.privatebrowsing.adblock.AdBlocker;

/**
 * WebVIew标签.
 */
public class WebViewTab {

    public final WebView webView;
    public final String tag;
    public final AdBlocker adBlocker;

    public WebViewTab(WebView webView, String tag, AdBlocker adBlocker) {
        this.webView = webView;
        this.tag = tag;
        this.adBlocker = adBlocker;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getTag() {
        return tag;
    }

    public AdBlocker getAdBlocker() {
        return adBlocker;
    }
}
