package com.galvano.browser.core.apis;

import android.content.Context;

/**
 * Access point for the engine's factory, cookie, icon and data-clearing services.
 */
public interface ICoreEnv {
    
    boolean initialize(final Context context, final boolean isX86);

    void setDebugMode(boolean debug);

    IKWebViewFactory getWebViewFactory();

    IKCookieManager getCookieManager();

    IKWebIconDatabase getWebIconDatabase();

    IKWebViewDataClear getDataClearer(final Context context);

    void setPrivateMode(boolean enabled);
}
