/*
 * Page-load and navigation events that an engine reports to the browser: the start, commit and
 * finish of a page, loaded resources, errors, HTTP auth and login requests, SSL errors, form
 * resubmission, scale changes and key events, plus url and request interception. Unlike the
 * platform WebViewClient, no method receives the originating view, so an implementation has to be
 * tied to one view when it is set.
 */
package com.galvano.browser.core.apis;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

public interface IKWebViewClient {
    void onFormResubmission(final Message dontResend, final Message resend);
    void onScaleChanged(final float oldScale, final float newScale);
    void onReceivedHttpAuthRequest(final IKHttpAuthHandler handler, final String host, final String realm);
    void onReceivedLoginRequest(String realm, String account, String args);
    void onPageStarted(String url, Bitmap favicon);
    void onUnhandledKeyEvent(KeyEvent event);
    boolean shouldOverrideKeyEvent(KeyEvent event);
    void onReceivedError(int errorCode, String description, String failingUrl);
    boolean shouldOverrideUrlLoading(String url);
    void onPageFinished(String url);
    void onLoadResource(String url);
    void onReceivedSslError(final SslErrorHandler handler, final SslError error);
    void onFormResubmitted(final Message dontResend, final Message resend);
    void onPageCommitVisible(final String url, final boolean hasCommitted);
    WebResourceResponse shouldInterceptRequest(final String url);
}
