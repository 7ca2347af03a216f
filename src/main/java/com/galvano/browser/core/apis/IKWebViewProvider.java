/*
 * Whole operating surface of one engine-backed web view. Through these methods the browser loads
 * content, navigates history, saves and restores it, forwards input and accessibility events,
 * scrolls, searches, snapshots and destroys the view without touching the engine's class. It also
 * exposes the ElementWebView and KAndroidWebViewFlipper behind it. It accepts the IKWebViewClient,
 * IKWebViewDataClient, download, find, scroll, touch and back-forward listeners that receive
 * engine events.
 */
package com.galvano.browser.core.apis;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.core.kandroidwebview.KAndroidWebViewFlipper;

import java.util.Map;

public interface IKWebViewProvider {

    ElementWebView getElementWebView();

    KAndroidWebViewFlipper getFlipper();

    void pauseTimers();
    int getContentHeight();
    void resumeTimers();
    boolean isPrivateBrowsing();
    void setPrivateBrowsing(boolean privateBrowsing);
    /**
     * Paired with destroy, so callers can check whether the view has already been torn down before
     * using it.
     */
    boolean isDestroyed();
    long getLastUpdateTime();
    String getTitleText();
    void setContextMenuListener(View.OnCreateContextMenuListener l);
    void setLongClickListener(View.OnLongClickListener listener);
    void destroy();
    String[] splitUrlParts(String url, String delim);
    void addChildView(View child);
    void loadUrl(String url);
    boolean onTrackballEvent(MotionEvent event);
    boolean onKeyDownWithModifiers(int keyCode, int metaState, KeyEvent event);
    void setHorizontalScrollEnabled(boolean use);
    void loadData(String data, String mimeType, String encoding);
    /**
     * Same as loadUrl, but also sends the given extra HTTP headers with the request.
     */
    void loadUrlWithHeaders(final String url, final Map<String, String> additionalHttpHeaders);
    /**
     * The argument order differs from the platform loadDataWithBaseURL, which starts with the base
     * url. Here baseUrl comes last, after historyUrl, so forwarding code must reorder them.
     */
    void loadContentWithParams(final String content, final String mimeType, final String encoding, final String historyUrl, final String baseUrl);

    void setOverScrollMode(int layerType);
    boolean onTouchEvent(MotionEvent event);
    void setWebViewClient(IKWebViewClient client);
    void setWebChromeClient(IKWebViewDataClient client);
    void stopLoading();

    void reload();
    void clearCache();
    void clearFormData();

    void setVerticalScrollBarEnabled(boolean use);
    void clearHistory();

    float getScale();
    IKWebViewClient getWebViewClient();
    void setInitialScale(int scaleInPercent);
    void evaluateJavascript(String script);

    void setScrollPosition(int x, int y);
    /**
     * Network access can also be set at creation through the enableNetwork flag of
     * IKWebViewFactory.createProvider.
     */
    void setNetworkEnabled(boolean networkEnabled);
    String getOriginalUrl();
    String getUrl();
    String getSelectedText();
    boolean onKeyUp(int keyCode, KeyEvent event);
    boolean dispatchKeyEvent(KeyEvent event);
    Bitmap getFaviconForUrl(String url);

    /**
     * saveHistoryState and restoreHistoryState both go through a Bundle and return the resulting
     * IKWebBackForwardList.
     */
    IKWebBackForwardList restoreHistoryState(final Bundle inState);

    SslCertificate getCertificate();



    int getProgress();

    IKWebBackForwardList getBackForwardList();
    void goBack();
    void goForward();
    void requestFocusNodeHref(final Message hrefMsg);
    /**
     * Returns the AbstractKWebView wrapper, whose override fields, when set, take precedence over
     * the platform hit test result.
     */
    AbstractKWebView.HitTestInfo getHitTestInfo();
    void setRequestFocusAllowed(boolean allowRequestFocus);
    void addJavascriptInterface(Object object, String name);
    void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info);
    InputConnection onCreateInputConnection(EditorInfo outAttrs);

    boolean canGoBack();
    boolean canGoForward();
    boolean onGenericMotionEvent(MotionEvent event);
    IKWebSettings getWebSettings();
    View getView();
    boolean onKeyLongPress(int keyCode, KeyEvent event);
    void setDownloadListener(IKDownloadListener listener);
    void setDownloadEnabled(String url, boolean enabled);
    /**
     * Perform the specified accessibility action on the view.
     * @param action The action to perform.
     * @param arguments Optional action arguments.
     * @return Whether the action was performed.
     */
    boolean performAccessibilityAction(int action, Bundle arguments);
    void dispatchAccessibilityEvent(AccessibilityEvent event);
    void setScrollBarFadingEnabled(boolean use);
    int getScrollY();
    int getScrollX();
    void setFindListener(IKFindListener listener);

    void setScrollChangedListener(IKOnScrollChangedListener listener);
    boolean onHoverEvent(MotionEvent event);
    IKWebBackForwardList saveHistoryState(final Bundle outState);
    int getContentWidth();
    /**
     * Takes pixel dimensions, a Bitmap.Config and the private-mode flag, and returns the snapshot
     * as a Bitmap.
     */
    Bitmap createSnapshot(int width, int height, Bitmap.Config backgroundFrom, boolean isPrivateMode);
    void setBackForwardListClient(IKWebBackForwardListClient client);

    boolean isSelectionActive();
    void setTouchEventListener(ElementWebView.IKOnTouchEventListener listener);
    void clearMatches();
}
