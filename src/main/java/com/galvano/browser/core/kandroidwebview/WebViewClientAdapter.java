/*
 * Adapts platform WebViewClient callbacks to an IKWebViewClient, dropping the WebView argument.
 * For HTTP auth, it wraps the handler in HttpAuthHandlerAdapter. None of the callbacks checks for
 * a null client, so a null client makes the first callback throw. Only the error and
 * request-interception paths add logic beyond forwarding.
 */
package com.galvano.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.browser.core.apis.IKWebViewClient;

class WebViewClientAdapter extends WebViewClient {
    private IKWebViewClient client;

    public WebViewClientAdapter(IKWebViewClient client) {
        super();
        this.client = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The client's answer is returned as is; true stops the WebView from loading the URL
        // itself.
        return this.client.shouldOverrideUrlLoading(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.client.onPageStarted(url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.client.onPageFinished(url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        this.client.onLoadResource(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Guarded because the view or its settings may be absent.
        if (view != null && view.getSettings() != null) {
            // -1 is WebSettings.LOAD_DEFAULT, so after an error, later loads use the normal cache
            // policy whatever mode was set before.
            view.getSettings().setCacheMode(-1);
        }
        // The client is told after the cache mode is reset.
        this.client.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        this.client.onFormResubmission(dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // History updates are reported to the client as onPageCommitVisible, together with the
        // reload flag.
        this.client.onPageCommitVisible(url, isReload);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse resp = this.client.shouldInterceptRequest(url);
        // A null answer from the client falls back to the superclass, so the WebView fetches the
        // resource itself.
        return resp == null ? super.shouldInterceptRequest(view, url) : resp;
    }

    @Deprecated
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        this.client.onFormResubmitted(cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        this.client.onReceivedSslError(handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
            String realm) {
        // A new HttpAuthHandlerAdapter is created for each request around the platform handler.
        this.client.onReceivedHttpAuthRequest(new HttpAuthHandlerAdapter(handler), host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return this.client.shouldOverrideKeyEvent(event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        this.client.onUnhandledKeyEvent(event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        this.client.onScaleChanged(oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        this.client.onReceivedLoginRequest(realm, account, args);
    }

}
