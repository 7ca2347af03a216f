/*
 * Implements IKWebViewClient with callbacks that do nothing. Notifications are ignored,
 * shouldInterceptRequest returns null, and shouldOverrideUrlLoading and shouldOverrideKeyEvent
 * return false, so it can stand in wherever a client is required but no reaction is wanted.
 */
package com.galvano.browser.core.glue;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.galvano.browser.core.apis.IKHttpAuthHandler;
import com.galvano.browser.core.apis.IKWebViewClient;

public class EmptyWebViewClient implements IKWebViewClient {

    @Override
    public void onPageCommitVisible(String url, boolean success) {
        return;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(String url) {
        return null;
    }

    @Override
    public void onLoadResource(String url) {
        return;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        return;
    };

    @Override
    public void onPageFinished(String url) {
        return;
    };

    @Override
    public void onReceivedError(int errorCode, String desc, String failingUrl) {
        return;
    };

    @Override
    public void onReceivedLoginRequest(String realm, String account, String args) {
        return;
    };

    @Override
    public void onFormResubmission(Message dontResend, Message resend) {
        return;
    };

    @Override
    public void onFormResubmitted(Message dontResend, Message resend) {
        return;
    };

    /**
     * No method is called on the SSL error handler: it is neither proceeded nor cancelled here.
     */
    @Override
    public void onReceivedSslError(final SslErrorHandler handler, final SslError error) {

    }

    /**
     * No method is called on the auth handler either, so the request gets no credentials and no
     * cancel from this client.
     */
    @Override
    public void onReceivedHttpAuthRequest(final IKHttpAuthHandler handler, final String host, final String realm) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return false;
    };

    @Override
    public void onScaleChanged(float oldScale, float newScale) {
        return;
    };

    @Override
    public boolean shouldOverrideKeyEvent(KeyEvent event) {

        return false;
    }

    @Override
    public void onUnhandledKeyEvent(KeyEvent event) {

    }

}
