package com.galvano.browser.core.apis;

/**
 * Clears the engine's stored data: per kind for the engine, and in the groups the settings'
 * clear actions use.
 */
public interface IKWebViewDataClear {

    void clearFormData();

    void clearHttpAuthUsernamePassword();

    void clearUsernamePassword();

    void deleteAllWebStorage();

    void clearGeolocationPermissions();

    void clearExtra();

    void clearOther();

    void clearAllCache();

    void finishClearCache();

    void clearWebStorage();

    void clearBrowsingCache();

    void clearWebViewCache();

    void clearSessionCookies();

    void clearCache();
}
