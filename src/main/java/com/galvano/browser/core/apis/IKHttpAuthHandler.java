package com.galvano.browser.core.apis;

/**
 * Engine-neutral reply to an HTTP authentication challenge.
 */
public interface IKHttpAuthHandler {
    /**
     * Instructs the WebView to cancel the authentication request.
     */
    void cancel();
    /**
     * Instructs the WebView to proceed with the authentication with the
     * given credentials.
     */
    void proceed(String userName, String password);
}
