/*
 * Cookie store contract keyed by url, with purge, acceptance and flush controls over the stored
 * cookies.
 */
package com.galvano.browser.core.apis;

public interface IKCookieManager {

    String getCookie(String url);
    void removeAllCookies();
    void setCookie(String url, String value);

    void setAcceptCookie(boolean accept);
    void removeSessionCookies();
    void flush();

    void removeExpiredCookies();
}
