/*
 * Browser-chrome events raised by a web view engine: fullscreen custom views and video posters,
 * progress, titles and icons, and window creation and closing. It also carries console output,
 * JavaScript dialogs, geolocation prompts, file choosers, state restore and the visited-link
 * query.
 */
package com.galvano.browser.core.apis;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface IKWebViewDataClient {

        /**
         * @return The default poster of the video
         */
        Bitmap getDefaultVideoPoster();

        void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback);
        void onShowCustomViewWithOrientation(final View view, int orientation, final WebChromeClient.CustomViewCallback callback);
        void onHideCustomView();
        View getVideoLoadingProgressView();
        void onRequestFocus();
        void onProgressChanged(int newProgress);
        void onReceivedIcon(Bitmap icon);
        void onReceivedTouchIconUrl(String url, boolean precomposed);
        void onCloseWindow();
        void onReceivedTitle(String title);

        /**
         * With the platform Message, a new window is handed back by attaching a
         * WebView.WebViewTransport to resultMsg and sending it.
         */
        boolean onCreateWindow(WebView webView, boolean isUserGesture,
                               boolean hasUserGesture, Message resultMsg);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);
    /**
     * With a platform JsResult, returning true leaves the dialog pending until confirm or cancel
     * is called on result.
     */
    boolean onJsBeforeUnload(String url, String message, JsResult result);
    boolean onJsConfirm(String url, String message, JsResult result);
    boolean onJsAlert(String url, String message, JsResult result);
    boolean onJsPrompt(String url, String message, String defaultValue, JsPromptResult result);

    /**
     * GeolocationHandler answers such a callback by calling invoke on it with the origin, the
     * user's choice and retain set to true.
     */
    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);
    void onGeolocationPermissionResult(String origin, boolean allow);
    void onGeolocationPermissionsHidePrompt();

    /**
     * The three file-chooser entry points differ in their callback type: a String array of paths,
     * a single Uri, or a Uri array together with FileChooserParams.
     */
    void onRequestFilePaths(ValueCallback<String[]> uploadFile);
    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

    void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    void onRestoreState();

    /**
     * Hands the visited urls to the engine through the callback, for link colouring.
     */
    void getVisitedHistory(ValueCallback<String[]> callback);

    /**
     * check whether webview fullscreen state.
     * @return
     */
    boolean isVideoFullscreen();
}
