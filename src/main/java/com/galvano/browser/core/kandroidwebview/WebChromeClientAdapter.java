/*
 * Translates platform WebChromeClient callbacks into IKWebViewDataClient calls, dropping the
 * WebView argument. Almost every callback checks for a null client and then falls back to a
 * default: no action, false so the WebView handles the event itself, or null. The storage-quota
 * callbacks and the deprecated console callback go straight to the superclass. Showing a custom
 * view also notifies the PatchManager singleton.
 */
package com.galvano.browser.core.kandroidwebview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.galvano.browser.core.apis.IKWebViewDataClient;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.patchs.PatchManager;

class WebChromeClientAdapter extends WebChromeClient {

    /**
     * May be null; the callbacks guard against this.
     */
    private IKWebViewDataClient client;

    public WebChromeClientAdapter(IKWebViewDataClient c) {
        super();
        this.client = c;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (this.client != null) {
            this.client.onProgressChanged(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (this.client != null) {
            this.client.onReceivedTitle(title);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (this.client != null) {
            this.client.onReceivedIcon(icon);
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (this.client != null) {
            this.client.onReceivedTouchIconUrl(url, precomposed);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (this.client != null) {
            this.client.onShowCustomView(view, callback);
        }
        // Runs even with a null client, after the client has been told; the orientation overload
        // below skips this call.
        PatchManager.getInstance(null).decoreViewInitRT(0, new Object[] {
                view, callback
        });
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        if (this.client != null) {
            this.client.onShowCustomViewWithOrientation(view, requestedOrientation, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        if (this.client != null) {
            this.client.onHideCustomView();
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
            Message resultMsg) {
        // Returning false tells the WebView that no new window was created.
        return this.client != null ? this.client.onCreateWindow(view, isDialog, isUserGesture,
                resultMsg) : false;
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (this.client != null) {
            this.client.onRequestFocus();
        }
    }

    @Override
    public void onCloseWindow(WebView view) {
        if (this.client != null) {
            this.client.onCloseWindow();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // When the root of the view hierarchy is a KWebView, the client is never consulted, and
        // true marks the dialog as handled.
        if (view.getRootView() instanceof KWebView) {
            //网页的alert不弹出alert框, 直接confirm
            result.confirm();
            return true;
        }

        // Otherwise the client decides; false lets the WebView show its default dialog.
        return this.client != null ? this.client.onJsAlert(url, message, result) : false;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return this.client != null ? this.client.onJsConfirm(url, message, result) : false;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        return this.client != null ? this.client.onJsPrompt(url, message, defaultValue, result)
                : false;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return this.client != null ? this.client.onJsBeforeUnload(url, message, result) : false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        if (this.client != null) {
            this.client.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (this.client != null) {
            this.client.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public boolean onJsTimeout() {
        return this.client != null ? this.client.isVideoFullscreen() : false;
    }

    @Override
    @Deprecated
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Delegated to the superclass, so console output reaches the client only through the
        // ConsoleMessage overload.
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return this.client != null ? this.client.onConsoleMessage(consoleMessage) : false;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return this.client != null ? this.client.getDefaultVideoPoster() : null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return this.client != null ? this.client.getVideoLoadingProgressView() : null;
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        if (this.client != null) {
            // With no client, the callback is never invoked.
            this.client.getVisitedHistory(callback);
        }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
            long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Quota callbacks go to the superclass without involving the client.
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize,
                totalQuota, quotaUpdater);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
            WebStorage.QuotaUpdater quotaUpdater) {
        super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        if (this.client != null) {
            this.client.openFileChooser(uploadFile, acceptType, capture);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        // Overload without a capture argument, forwarding null as capture to the three-argument
        // form.
        this.openFileChooser(uploadFile, acceptType, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // With no client, false lets the WebView apply its default file chooser behaviour.
        if (this.client == null) {
            return false;
        }
        client.onShowFileChooser(filePathCallback, fileChooserParams);
        // True tells the WebView that the client now owns filePathCallback and must invoke it,
        // even with null, for later choosers to open.
        return true;
    }
}
