package com.galvano.browser.core.kandroidwebview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live web views of the stock engine, so that timers, cache, image loading and the
 * incognito switch reach all of them at once.
 */
public class WebViewManager {
    private static WebViewManager instance;
    private final List<WebViewProviderImpl> providers = new ArrayList<WebViewProviderImpl>();
    private boolean incognito;

    private WebViewManager() {
    }

    public static synchronized WebViewManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebViewManager();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    void add(WebViewProviderImpl provider) {
        synchronized (providers) {
            providers.add(provider);
        }
    }

    void remove(WebViewProviderImpl provider) {
        synchronized (providers) {
            providers.remove(provider);
        }
    }

    private List<WebViewProviderImpl> snapshot() {
        synchronized (providers) {
            return new ArrayList<WebViewProviderImpl>(providers);
        }
    }

    /**
     * New web views start private while incognito is on.
     */
    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    public boolean isIncognito() {
        return incognito;
    }

    /**
     * WebView timers are global to the process, so any one live view pauses them all.
     */
    public void pauseTimers() {
        for (WebViewProviderImpl provider : snapshot()) {
            provider.pauseTimers();
            return;
        }
    }

    public void resumeTimers() {
        for (WebViewProviderImpl provider : snapshot()) {
            provider.resumeTimers();
            return;
        }
    }

    /**
     * Clears the form data every live web view remembers.
     */
    public void clear() {
        for (WebViewProviderImpl provider : snapshot()) {
            provider.clearFormData();
        }
    }

    /**
     * The cache is shared by all web views, so one clear empties it.
     */
    public void clearLocalCache() {
        for (WebViewProviderImpl provider : snapshot()) {
            provider.clearCache();
            return;
        }
    }

    public void setLoadImages(boolean loadImages) {
        for (WebViewProviderImpl provider : snapshot()) {
            provider.getWebSettings().setLoadsImagesAutomatically(loadImages);
        }
    }

    public void setSupportMultipleWindows(boolean support) {
        for (WebViewProviderImpl provider : snapshot()) {
            provider.getWebSettings().setSupportMultipleWindows(support);
        }
    }

}
