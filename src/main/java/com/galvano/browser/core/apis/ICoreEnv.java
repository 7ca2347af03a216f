package com.galvano.browser.core.apis;

import android.content.Context;

import com.galvano.browser.core.kandroidwebview.WebViewManager;

/**
 * Access point for the engine's factory, cookie, icon and data-clearing services.
 */
public interface ICoreEnv {
    
    boolean initialize(final Context context, final boolean isX86);

    void setDebugMode(boolean debug);

    IKWebViewFactory getWebViewFactory();

    IKCookieManager getCookieManager();

    IKWebIconDatabase getIconDatabase();

    IKWebViewDataClear getDataClear(final Context context);

    /**
     * The live web views: timers, cache and the incognito switch for all of them at once.
     */
    WebViewManager getWebViewState();

    WebViewManager getCacheManager();

    void setLoadImages(boolean loadImages);

    void setSupportMultipleWindows(boolean support);

    void setPrivateMode(boolean enabled);
}
