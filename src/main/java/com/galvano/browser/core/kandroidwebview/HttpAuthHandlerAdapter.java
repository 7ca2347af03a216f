package com.galvano.browser.core.kandroidwebview;

import android.webkit.HttpAuthHandler;

import com.galvano.browser.core.apis.IKHttpAuthHandler;

/**
 * Passes the client's answer to an authentication challenge to the platform handler.
 */
class HttpAuthHandlerAdapter implements IKHttpAuthHandler {
    private HttpAuthHandler handler;

    HttpAuthHandlerAdapter(HttpAuthHandler handler) {
        this.handler = handler;
    }

    @Override
    public void cancel() {
        handler.cancel();
    }

    @Override
    public void proceed(String userName, String password) {
        handler.proceed(userName, password);
    }
}
