package com.galvano.browser.core.kandroidwebview;

import com.galvano.browser.core.apis.IKCookieManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Cookies kept in memory, per url, for when the platform cookie manager cannot be built.
 */
class FallbackCookieManager implements IKCookieManager {
    private final Map<String, String> cookies = new HashMap<String, String>();
    private boolean accept = true;

    @Override
    public synchronized String getCookie(String url) {
        return cookies.get(url);
    }

    @Override
    public synchronized void removeAllCookies() {
        cookies.clear();
    }

    /**
     * Appends the cookie to those already kept for the url, as "a=1; b=2",
     * replacing any kept cookie of the same name.
     */
    @Override
    public synchronized void setCookie(String url, String value) {
        if (!accept) {
            return;
        }
        String old = cookies.get(url);
        String name = value.split("=", 2)[0].trim();
        StringBuilder kept = new StringBuilder();
        if (old != null) {
            for (String pair : old.split("; ")) {
                if (!pair.split("=", 2)[0].trim().equals(name)) {
                    if (kept.length() > 0) {
                        kept.append("; ");
                    }
                    kept.append(pair);
                }
            }
        }
        cookies.put(url, kept.length() == 0 ? value : kept + "; " + value);
    }

    @Override
    public synchronized void setAcceptCookie(boolean accept) {
        this.accept = accept;
    }

    /**
     * Nothing here outlives the process, so every cookie is a session cookie.
     */
    @Override
    public synchronized void removeSessionCookies() {
        cookies.clear();
    }

    @Override
    public void flush() {
    }

    @Override
    public void removeExpiredCookies() {
    }
}
