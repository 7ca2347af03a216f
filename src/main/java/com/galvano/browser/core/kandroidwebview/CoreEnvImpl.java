/*
 * Implements the core environment on top of the platform WebView. It hands out a shared factory,
 * cookie manager, icon database, data clearer and WebViewManager singleton. Image loading and
 * multiple-window settings are routed through that WebViewManager. initialize only creates the
 * WebViewManager singleton from the given context and always reports success, while later
 * accessors fetch the same singleton with the application context.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.core.apis.ICoreEnv;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.core.apis.IKWebIconDatabase;
import com.galvano.browser.core.apis.IKWebViewDataClear;
import com.galvano.browser.core.apis.IKWebViewFactory;

public class CoreEnvImpl implements ICoreEnv {
    private IKWebViewFactory webViewFactory = new WebViewFactoryImpl();
    /**
     * Returned only when getting the KCookieManager singleton throws.
     */
    private IKCookieManager cookieManager = new FallbackCookieManager();

    @Override
    public boolean initialize(Context context, boolean builder) {
        WebViewManager.getInstance(context);
        return true;
    }

    @Override
    public void setPrivateMode(boolean privateMode) {}

    @Override
    public IKWebViewFactory getWebViewFactory() {
        return webViewFactory;
    }

    @Override
    public IKCookieManager getCookieManager() {
        // Prefers the platform-backed singleton. Any exception while getting it, such as one from
        // its constructor, is logged and the fallback field is returned instead, so callers always
        // receive a non-null manager.
        IKCookieManager manager;
        try {
            manager = KCookieManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            manager = cookieManager;
        }
        return manager;
    }

    @Override
    public IKWebIconDatabase getIconDatabase() {
        return WebIconDatabaseManager.getInstance();
    }

    @Override
    public IKWebViewDataClear getDataClear(Context context) {
        return WebViewDataClearer.getInstance(context);
    }

    @Override
    public WebViewManager getWebViewState() {
        // Fetched with the application context, so no caller-supplied context is needed;
        // getCacheManager returns this same object.
        return WebViewManager.getInstance(BrowserApp.getAppContext());
    }

    @Override
    public WebViewManager getCacheManager() {
        return getWebViewState();
    }

    @Override
    public void setLoadImages(boolean loadImages) {
        getWebViewState().setLoadImages(loadImages);
    }

    @Override
    public void setSupportMultipleWindows(boolean support) {
        getWebViewState().setSupportMultipleWindows(support);
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }
}
