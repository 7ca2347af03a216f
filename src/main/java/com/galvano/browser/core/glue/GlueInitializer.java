package com.galvano.browser.core.glue;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.model.impl.BrowserSettings;

/**
 * The engine glue's work once the browser has started: cookie settings applied and expired
 * cookies dropped.
 */
public class GlueInitializer {
    private static GlueInitializer instance;
    private boolean started;

    public static synchronized GlueInitializer getInstance() {
        if (instance == null) {
            instance = new GlueInitializer();
        }
        return instance;
    }

    /**
     * Runs once per process.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        BrowserSettings.getInstance().applyCookieSettings();
        IKCookieManager cookieManager = BrowserApp.getInstance().getCoreManager().getCookieManager();
        if (cookieManager != null) {
            cookieManager.removeExpiredCookies();
        }
    }
}
