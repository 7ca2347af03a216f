/*
 * Wraps the process-wide platform CookieManager as a lazily created singleton. It pairs the
 * manager with a CookieSyncManager so that removals and flushes are pushed to storage.
 */
package com.galvano.browser.core.kandroidwebview;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galvano.browser.KApplication;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.model.impl.BrowserSettings;

class KCookieManager implements IKCookieManager {
    private static KCookieManager instance;
    /**
     * Field initializers run before the constructor body, so the sync manager exists before
     * removeAllCookies calls CookieSyncManager.getInstance.
     */
    private CookieSyncManager syncManager = CookieSyncManager.createInstance(KApplication.getInstance());
    private CookieManager cookieManager = CookieManager.getInstance();

    public static synchronized KCookieManager getInstance() {
        if (instance == null) {
            instance = new KCookieManager();
        }
        return instance;
    }

    private KCookieManager() {
        // Only a disabled setting is applied; when cookies are accepted, the platform default is
        // left as it is.
        boolean isAccept = BrowserSettings.getInstance().isAcceptCookies();
        if (!isAccept) {
            setAcceptCookie(isAccept);
        }
    }

    @Override
    public void setAcceptCookie(boolean accept) {
        cookieManager.setAcceptCookie(accept);
    }

    @Override
    public void setCookie(String url, String value) {
        cookieManager.setCookie(url, value);
    }

    @Override
    public String getCookie(String url) {
        return cookieManager.getCookie(url);
    }

    @Override
    public void removeAllCookies() {
        cookieManager.removeAllCookie();
        // Synced right away so the removal reaches persistent storage.
        CookieSyncManager.getInstance().sync();
    }

    public void removeExpiredCookies2() {
        cookieManager.removeExpiredCookie();
    }

    @Override
    public void removeSessionCookies() {
        cookieManager.removeSessionCookie();
    }

    @Override
    public void flush() {
        syncManager.sync();
    }

    @Override
    public void removeExpiredCookies() {
        // Removal goes through removeExpiredCookies2 and is then synced, whereas
        // removeSessionCookies is not followed by a sync.
        removeExpiredCookies2();
        syncManager.sync();
    }

}
