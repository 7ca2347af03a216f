/*
 * Clears WebView browsing data as a lazily created singleton. Form and credential data go through
 * WebViewDatabase, web storage and geolocation grants through their platform singletons, and the
 * HTTP cache through WebViewManager. Composite methods chain these primitives; for example,
 * clearBrowsingCache clears form data and then the cache.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.galvano.browser.core.apis.IKWebViewDataClear;

class WebViewDataClearer implements IKWebViewDataClear {
    private static WebViewDataClearer instance;
    private WebViewDatabase webViewDatabase;
    /**
     * Kept from the first getInstance call; contexts passed later are ignored.
     */
    private Context context;

    public static synchronized WebViewDataClearer getInstance(Context context) {
        if (instance == null) {
            instance = new WebViewDataClearer(context);
        }
        return instance;
    }

    private WebViewDataClearer(Context context) {
        this.webViewDatabase = WebViewDatabase.getInstance(context);
        this.context = context;
    }

    @Override
    public void clearFormData() {
        // Database failures are logged and swallowed so that a clearing sequence keeps going; the
        // two credential methods below do the same.
        try {
            webViewDatabase.clearFormData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void clearHttpAuthUsernamePassword() {
        try {
            webViewDatabase.clearHttpAuthUsernamePassword();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearUsernamePassword() {
        try {
            webViewDatabase.clearUsernamePassword();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAllWebStorage() {
        // The storage and geolocation calls are not wrapped, so their exceptions reach the caller.
        WebStorage.getInstance().deleteAllData();
    }

    @Override
    public void clearGeolocationPermissions() {
        GeolocationPermissions.getInstance().clearAll();
    }

    @Override
    public void clearExtra() {
    }

    @Override
    public void clearOther() {
    }

    /**
     * The HTTP cache is shared by all web views of the process.
     */
    @Override
    public void clearAllCache() {
        WebViewManager.getInstance(context).clearLocalCache();
    }

    @Override
    public void finishClearCache() {
        clearExtra();
        clearOther();
    }

    @Override
    public void clearWebStorage() {
        deleteAllWebStorage();
        clearGeolocationPermissions();
    }

    @Override
    public void clearBrowsingCache() {
        clearFormData();
        clearAllCache();
    }

    @Override
    public void clearWebViewCache() {
        clearAllCache();
    }

    @Override
    public void clearSessionCookies() {
        // A null callback means the caller is not told when removal completes.
        CookieManager.getInstance().removeSessionCookies(null);
    }

    @Override
    public void clearCache() {
        // clearCache, clearWebViewCache and clearAllCache all clear the same shared HTTP cache.
        clearAllCache();
    }

}
