/*
 * Gives every callback of the tab data client a body that does nothing, so a subclass overrides
 * only the callbacks it needs. Getters answer null, boolean callbacks answer false, and the file
 * chooser is the one callback that acts, by answering its callback with no files.
 */
package com.galvano.browser.core.glue;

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

import com.galvano.browser.core.apis.IKWebViewDataClient;

/**
 * Every callback is empty and claims nothing, so the engine keeps its own handling; a tab's data
 * client overrides what it needs (as EmptyWebViewClient for the page client).
 */
public class EmptyWebViewDataClient implements IKWebViewDataClient {

    @Override
    public Bitmap getDefaultVideoPoster() {
        // No poster bitmap is supplied, so anything that uses this answer has to handle null.
        return null;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void onShowCustomViewWithOrientation(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void onHideCustomView() {
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Null here means no view is offered to show while a video loads.
        return null;
    }

    @Override
    public void onRequestFocus() {
    }

    @Override
    public void onProgressChanged(int newProgress) {
    }

    @Override
    public void onReceivedIcon(Bitmap icon) {
    }

    @Override
    public void onReceivedTouchIconUrl(String url, boolean precomposed) {
    }

    @Override
    public void onCloseWindow() {
    }

    @Override
    public void onReceivedTitle(String title) {
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isUserGesture, boolean hasUserGesture, Message resultMsg) {
        // Answering false means no new window is supplied, and resultMsg is left unsent.
        return false;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public boolean onJsBeforeUnload(String url, String message, JsResult result) {
        // The JsResult is neither confirmed nor cancelled here; the false answer leaves it to
        // whoever handles unclaimed dialogs.
        return false;
    }

    @Override
    public boolean onJsConfirm(String url, String message, JsResult result) {
        return false;
    }

    @Override
    public boolean onJsAlert(String url, String message, JsResult result) {
        return false;
    }

    @Override
    public boolean onJsPrompt(String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    }

    @Override
    public void onGeolocationPermissionResult(String origin, boolean allow) {
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
    }

    @Override
    public void onRequestFilePaths(ValueCallback<String[]> uploadFile) {
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    }

    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Answering the callback with null right away ends the pick with no files, so a page's
        // file input is not left waiting for an answer that never comes.
        filePathCallback.onReceiveValue(null);
    }

    @Override
    public void onRestoreState() {
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
    }

    @Override
    public boolean isVideoFullscreen() {
        // False stays in line with onShowCustomView, which shows nothing, so no custom view can be
        // full screen.
        return false;
    }
}
