/*
 * Wraps an IKWebViewProvider in a View. Nearly every navigation, input, accessibility and
 * lifecycle call is forwarded to the provider given to setProvider; without one, the call is
 * skipped or returns a default such as null, 0 or false. URL loads go through loadUrlWithOptions
 * or loadUrlWithHeaders, which record the URL with NavigationManager, store the referer and
 * user-entry flag, and notify the UrlLoadListener. JavaScript-to-Java calls go either to the
 * provider's addJavascriptInterface or through a JsBridgeRegistry fed by prompt messages;
 * JsBridgeRegistry.bridgeDisabled picks which.
 */
package com.galvano.browser.core.glue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JsPromptResult;

import com.galvano.browser.PageScaleClient;
import com.galvano.browser.content.widget.infobar.InfoBarContainer;
import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.core.apis.IKFindListener;
import com.galvano.browser.core.apis.IKOnScrollChangedListener;
import com.galvano.browser.core.apis.IKWebBackForwardList;
import com.galvano.browser.core.apis.IKWebBackForwardListClient;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewClient;
import com.galvano.browser.core.apis.IKWebViewDataClient;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.core.kandroidwebview.KAndroidWebViewFlipper;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.manager.NavigationManager;

import java.util.Map;

/**
 * WebView独立库封装类
 */

public class KWebView extends AbstractKWebView implements ViewGroup.OnHierarchyChangeListener,
        ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Set only by setProvider. getWebViewContainer, getInnerView, setFocus,
     * setOnScrollChangedListener and setOnTouchEventListener dereference it without a null check,
     * so they need setProvider to have been called first.
     */
    IKWebViewProvider provider;

    /**
     * Handed to the client only inside setKWebViewClient, so it must be set before that call to
     * reach a PageScaleClient; loads also notify it directly.
     */
    private UrlLoadListener urlLoadListener;

    /**
     * Overwritten by every loadUrlWithOptions or loadUrlWithHeaders call; plain loadUrl resets it
     * to false.
     */
    private boolean userEnter = false;
    private String referer;
    private final InfoBarContainer infobarContainer;
    private final InfoBarContainer bottomInfobarContainer;
    /**
     * Only setAdBlockEnabled sets it. It is cleared by any load whose URL does not start with
     * javascript:, and by stopPageLoad, goBackPage and loadOrReload.
     */
    private boolean adBlockEnabled = false;

    // 这里对js与java交互的接口封装
    private JsBridgeRegistry jsBridge = new JsBridgeRegistry();
    private boolean mobileUserAgent = true;

    private boolean smartChanged = false;

    @Override
    public void onChildViewAdded(final View parent, final View child) {
    }

    @Override
    public void onChildViewRemoved(final View parent, final View child) {
    }

    @Override
    public void onGlobalFocusChanged(final View oldFocus, final View newFocus) {
    }

    /**
     * Both info bar containers are built against this view, but neither is added as a child here;
     * only the bottom one gets BOTTOM gravity.
     */
    public KWebView(Context context) {
        super(context);
        infobarContainer = new InfoBarContainer(context, this, false);
        bottomInfobarContainer = new InfoBarContainer(context, this, false);
        bottomInfobarContainer.setGravity(Gravity.BOTTOM);
    }

    /**
     * Adds the provider's flipper as a child of this view, so bundle must be non-null here.
     */
    public void setProvider(final IKWebViewProvider bundle) {
        provider = bundle;
        addView(getWebViewContainer());
    }

    /**
     * 获得底层实现对象
     */
    public IKWebViewProvider getProvider() {
        return provider;
    }

    public InfoBarContainer getInfobarContainer() {
        return infobarContainer;
    }

    public InfoBarContainer getBottomInfobarContainer() {
        return bottomInfobarContainer;
    }

    public boolean getUserEnter() {
        return userEnter;
    }

    public void setUserEnter(boolean value) {
        this.userEnter = value;
    }

    public boolean isPrivateBrowsing() {
        return provider != null ? provider.isPrivateBrowsing() : false;
    }

    public void setPrivateBrowingEnabled(boolean value) {
        if (provider != null) {
            provider.setPrivateBrowsing(value);
        }
    }

    @Override
    public ElementWebView getWebView() {
        return provider != null ? provider.getElementWebView() : null;
    }

    public void setUrlFrom(int urlFrom) {
        if (provider != null) {
            provider.getElementWebView().setUrlFrom(urlFrom);
        }
    }

    public KAndroidWebViewFlipper getWebViewContainer() {
        return provider.getFlipper();
    }

    /**
     * 设置当前webview是否可视
     */
    public void setVisibleView(boolean visible) {
        // Visibility is expressed only by switching the provider's network availability, the same
        // call setNetworkAvailable makes.
        if (provider != null) {
            provider.setNetworkEnabled(visible);
        }

    }

    public void setFocus() {
        // Focus is requested only when the provider's content height is not exactly 1.
        if (provider.getContentHeight() != 1) {
            if (getWebView() != null) {
                getWebView().requestFocus();
            }

        }
    }

    /**
     * Get the time at witch the page web view was last shown
     */
    public long getLastShownTimestamp() {
        // -1 means there is no provider.
        return provider != null ? provider.getLastUpdateTime() : -1;
    }

    /**
     * get the web view type
     */
    public int getWebViewType() {
        // Returns the provider's content height, the same value as getContentHeight.
        return provider != null ? provider.getContentHeight() : 0;
    }

    /**
     * put JavaScriptInterface into handler
     */
    public void addJsHandler(IKJs2JavaHandler javaHandler, String javaScriptInterface,
            String objName) {

        // With the bridge disabled, the handler is exposed under objName and javaScriptInterface
        // is ignored. Otherwise it is registered under javaScriptInterface, which is later matched
        // against class_name in prompt messages, and objName is ignored.
        if (JsBridgeRegistry.bridgeDisabled) {
            if (provider != null) {
                provider.addJavascriptInterface(javaHandler, objName);
            }
        } else {
            jsBridge.registerHandler(javaScriptInterface, javaHandler);
        }

    }

    /**
     * 处理js2java请求
     */
    public boolean handleJsPrompt(String default_value, JsPromptResult result) {
        // JsBridgeRegistry confirms result on each of its return paths, including messages it
        // cannot parse.
        return jsBridge.handlePrompt(default_value, result);
    }

    public boolean canGoBack() {
        return provider != null ? provider.canGoBack() : false;
    }

    public boolean canGoForward() {
        return provider != null ? provider.canGoForward() : false;
    }

    public void setSize(int pxWidth, int pxHeight) {
        if (provider != null) {
            provider.setScrollPosition(pxWidth, pxHeight);
        }
    }

    public void setPaused(boolean pause) {
        if (pause) {
            onPause();
        } else {
            onResume();
        }
    }

    public void onPause() {
        if (provider != null) {
            provider.getElementWebView().onPause();
        }
    }

    public void onResume() {
        if (provider != null) {
            provider.getElementWebView().onResume();
        }
    }

    /**
     * Holds the page still while something covers it; with pauseTimers its scripts stop too.
     */
    public void freeze(boolean pauseTimers) {
        // The view is paused before the timers; unfreeze reverses the order, resuming the timers
        // before the view.
        onPause();
        if (pauseTimers) {
            pauseWebView();
        }
    }

    public void unfreeze() {
        resumeWebView();
        onResume();
    }

    /**
     * Binds the view's settings to the browser settings, so later changes reach it.
     */
    public void init() {
        // Needs a provider; without one, getSettings returns null and null is passed to
        // bindWebSettings.
        BrowserSettings.getInstance().bindWebSettings(getSettings());
    }

    public void load(LoadRequest request) {
        // A null request loads the empty string, because loadUrlWithOptions maps null to "".
        loadUrl(request != null ? request.getUrl() : null);
    }

    public void stopLoading() {
        if (provider != null) {
            provider.stopLoading();
        }
    }

    public void stopPageLoad() {
        // Unlike stopLoading, this also clears the ad-block flag.
        adBlockEnabled = false;
        if (provider != null) {
            provider.stopLoading();
        }

    }

    public void goBackPage() {
        adBlockEnabled = false;
        if (provider != null) {
            provider.goBack();
        }
    }

    /**
     * get back forward list
     * 
     * @return WebBackForwardList
     */
    public IKWebBackForwardList getHistoryList() {
        return provider != null ? provider.getBackForwardList() : null;
    }

    public void clearCache() {
        if (provider != null) {
            provider.clearCache();
        }

    }

    public void reload() {
        if (provider != null) {
            provider.reload();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return provider != null ? provider.dispatchKeyEvent(event) : false;
    }

    public void setFindListener(IKFindListener ikFindListener) {
        if (provider != null) {
            provider.setFindListener(ikFindListener);
        }
    }

    public void loadWithFlag(String url, boolean saveToHistory) {
        if (provider != null) {
            provider.setDownloadEnabled(url, saveToHistory);
        }
    }

    public Bitmap captureVisibleBitmap(Bitmap.Config config) {
        return provider == null ? null : provider.createSnapshot(0, 0, config, false);
    }

    public void loadData(String data, String mimeType, String encoding) {
        if (provider != null) {
            provider.loadData(data, mimeType, encoding);
        }
    }

    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        if (provider != null) {
            // The provider takes the arguments in a different order: data, mimeType, encoding,
            // historyUrl, then baseUrl.
            provider.loadContentWithParams(data, mimeType, encoding, historyUrl, baseUrl);
        }

    }

    /**
     * 
     * @param userEnter
     *            用户是否是手动点击操作，default false
     */
    public void loadUrlWithOptions(String url, String referer, boolean userEnter) {
        // Null becomes "", so recordUrl, the provider and the listener never receive null.
        if (url == null) {
            url = "";
        }
        // Example: loadUrl("javascript:f()") keeps the ad-block flag, while loadUrl("about:blank")
        // or loadUrl(null) clears it.
        if (!url.startsWith("javascript:")) {
            adBlockEnabled = false;
        }
        // The URL is recorded before the load starts, and even when no provider is set.
        NavigationManager.getInstance().recordUrl(this, url);
        if (provider != null) {
            provider.loadUrl(url);
        }
        // The fields are updated after the provider call and the listener is notified last, so a
        // listener that reads getReferer sees the new value.
        this.userEnter = userEnter;
        this.referer = referer;

        notifyUrlLoad(url);
    }

    public void loadUrlWithHeaders(String url, String referer, boolean userEnter,
            Map<String, String> headers) {
        // Follows the same steps as loadUrlWithOptions, except that the headers go to the provider
        // together with the URL.
        if (url == null) {
            url = "";
        }
        if (!url.startsWith("javascript:")) {
            adBlockEnabled = false;
        }
        NavigationManager.getInstance().recordUrl(this, url);
        if (provider != null) {
            provider.loadUrlWithHeaders(url, headers);
        }
        this.userEnter = userEnter;
        this.referer = referer;

        notifyUrlLoad(url);
    }

    public void loadUrl(String url) {
        // Passes a null referer and false for user entry, overwriting whatever the previous load
        // stored.
        loadUrlWithOptions(url, null, false);
    }

    public void setDownloadListener(IKDownloadListener downloadListener) {
        if (provider != null) {
            provider.setDownloadListener(downloadListener);
        }
    }

    public void setInitialScale(int scaleInPercent) {
        if (provider != null) {
            provider.setInitialScale(scaleInPercent);
        }
    }

    public void setNetworkAvailable(boolean network) {
        if (provider != null) {
            provider.setNetworkEnabled(network);
        }

    }

    @Override
    public void setScrollBarStyle(int scrollBarStyle) {
        if (provider != null) {
            provider.getView().setScrollBarStyle(scrollBarStyle);
        }
    }

    public void setKWebViewClient(IKWebViewClient client) {
        if (provider != null) {
            provider.setWebViewClient(client);
            // The current UrlLoadListener is copied into a PageScaleClient at this point; a
            // listener set later does not reach this client.
            if (client instanceof PageScaleClient) {
                ((PageScaleClient) client).setUrlLoadListener(urlLoadListener);
            }
        }
    }

    public void setKWebViewDataClient(IKWebViewDataClient client) {
        if (provider != null) {
            provider.setWebChromeClient(client);
        }
    }

    public void clearFormData() {
        if (provider != null) {
            provider.clearFormData();
        }
    }

    public SslCertificate getCertificate() {
        return provider != null ? provider.getCertificate() : null;
    }

    public int getContentHeight() {
        return provider != null ? provider.getContentHeight() : 0;
    }

    public int getContentScrollY() {
        return provider != null ? provider.getScrollY() : 0;
    }

    public int getContentMeasuredHeight() {
        // This is the measured height of the provider's inner view, not the page content height.
        return provider != null ? provider.getView().getMeasuredHeight() : 0;
    }

    public Bitmap getBitmapForUrl(String url) {
        return provider == null ? null : provider.getFaviconForUrl(url);
    }

    public AbstractKWebView.HitTestInfo getHitTestResult() {
        return provider == null ? null : provider.getHitTestInfo();
    }

    public String[] getStringArray(String value, String url) {
        return provider != null ? provider.splitUrlParts(value, url) : null;
    }

    public String getOriginalUrl() {
        return provider != null ? provider.getOriginalUrl() : null;
    }

    public int getProgress() {
        return provider != null ? provider.getProgress() : 0;
    }

    public IKWebSettings getSettings() {
        return provider != null ? provider.getWebSettings() : null;
    }

    public float getScale() {
        return provider != null ? provider.getScale() : 0.0F;
    }

    public String getTitle() {
        return provider != null ? provider.getTitleText() : null;
    }

    public String getUrl() {
        return provider != null ? provider.getUrl() : null;
    }

    public IKWebViewClient getKWebViewClient() {
        return provider != null ? provider.getWebViewClient() : null;
    }

    public void setWebBackForwardListClient(IKWebBackForwardListClient client) {
        if (provider != null) {
            provider.setBackForwardListClient(client);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return provider != null ? provider.onCreateInputConnection(outAttrs) : null;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return provider != null ? provider.onGenericMotionEvent(event) : false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return provider != null ? provider.onHoverEvent(event) : false;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        if (provider != null) {
            // Forwarded to the provider's dispatchAccessibilityEvent instead of filling the event
            // in here.
            provider.dispatchAccessibilityEvent(event);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        if (provider != null) {
            provider.onInitializeAccessibilityNodeInfo(info);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return provider != null ? provider.onKeyDownWithModifiers(keyCode, event.getMetaState(), event) : false;

    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Routed to the same provider method as onKeyDown; repeatCount is not passed on.
        return provider != null ? provider.onKeyDownWithModifiers(keyCode, event.getMetaState(), event)
                : false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return provider != null ? provider.onKeyUp(keyCode, event) : false;
    }

    public void resumeWebView() {
        if (provider != null) {
            provider.resumeTimers();
        }
    }

    public void pauseWebView() {
        if (provider != null) {
            provider.pauseTimers();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return provider != null ? provider.onTouchEvent(event) : false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return provider != null ? provider.onTrackballEvent(event) : false;
    }

    public void releaseResources() {
        if (provider != null) {
            provider.destroy();
        }
    }

    @Override
    @SuppressLint("Override")
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        return provider != null ? provider.performAccessibilityAction(action, arguments) : false;
    }

    @Override
    public boolean performLongClick() {
        // The long click is performed on the provider's inner view, not on this wrapper.
        return provider != null ? provider.getView().performLongClick() : false;
    }

    /**
     * Clears the ad-block flag on both branches. Only the load branch goes through loadUrl, so
     * only that branch updates the referer and user-entry flag and notifies the UrlLoadListener.
     */
    public void loadOrReload(String url) {
        adBlockEnabled = false;
        if (provider != null) {
            // A URL is loaded only when none is loaded yet and url is non-empty. Otherwise url is
            // ignored and the current URL is recorded again and reloaded.
            if (getUrl() == null && !TextUtils.isEmpty(url))
                loadUrl(url);
            else {
                NavigationManager.getInstance().recordUrl(this, getUrl());
                provider.reload();
            }
        }
    }

    /**
     * 执行js脚本
     * 
     * @param js
     */
    public void executeJavaScript(String js) {
        // With the bridge disabled, the script goes through evaluateJavascript. Otherwise it is
        // sent as a javascript: URL straight to the provider, bypassing loadUrlWithOptions, so
        // nothing is recorded, no listener fires and the ad-block flag is left unchanged.
        if (JsBridgeRegistry.bridgeDisabled) {
            if (provider != null) {
                provider.evaluateJavascript(js);
            }
        } else {
            if (provider != null) {
                provider.loadUrl("javascript:" + js);
            }
        }

    }

    public void handleMessage(Message m) {
        if (provider != null) {
            provider.requestFocusNodeHref(m);
        }

    }

    public IKWebBackForwardList saveState(Bundle bundle) {
        return provider != null ? provider.saveHistoryState(bundle) : null;
    }

    public void clearHistoryAndCache() {
        if (provider != null) {
            // History is cleared before the cache.
            provider.clearHistory();
            provider.clearCache();
        }
    }

    public IKWebBackForwardList restoreState(Bundle inState) {
        return provider != null ? provider.restoreHistoryState(inState) : null;
    }

    public void setEmbeddedTitleBar(View titlebar) {
        if (provider != null) {
            provider.addChildView(titlebar);
        }
    }

    public View getInnerView() {
        // Needs a provider; unlike most getters here, it has no null fallback.
        return provider.getView();
    }

    /**
     * The referer given with the last load.
     */
    public String getReferer() {
        // Null after a plain loadUrl, because that call passes no referer.
        return referer;
    }

    /**
     * Makes the same provider call as resumeWebView.
     */
    public void resumeTimers() {
        if (provider != null) {
            provider.resumeTimers();
        }
    }

    public void setAdBlockEnabled(boolean enable) {
        this.adBlockEnabled = enable;
    }

    public void setMobileUserAgent(boolean mobile) {
        this.mobileUserAgent = mobile;
    }

    public boolean isMobileUserAgent() {
        return mobileUserAgent;
    }

    public boolean getSmartChaged() {
        return this.smartChanged;
    }

    public void setSmartChanged(boolean smartChanged) {
        this.smartChanged = smartChanged;
    }

    public interface UrlLoadListener {
        public abstract void onUrlLoad(String url);
    }

    public void setUrlLoadListener(UrlLoadListener listener) {
        urlLoadListener = listener;

    }

    public UrlLoadListener getUrlLoadListener() {
        return this.urlLoadListener;
    }

    public void notifyStateChanged(boolean isNight, boolean isReload) {
        if (provider != null) {
            // Scroll bar fading follows the night flag. The NightModeInjector call runs even when
            // there is no provider.
            provider.setScrollBarFadingEnabled(isNight);
        }
        NightModeInjector.getInstance().applyNightMode(this, isNight, isReload);
    }

    /**
     * Both listener setters are overridden so the listener goes to the provider instead of this
     * view; with no provider, the listener is dropped.
     */
    @Override
    public void setOnCreateContextMenuListener(android.view.View.OnCreateContextMenuListener l) {
        if (provider != null) {
            provider.setContextMenuListener(l);
        }
    };

    @Override
    public void setOnLongClickListener(android.view.View.OnLongClickListener l) {
        if (provider != null) {
            provider.setLongClickListener(l);
        }
    };

    private void notifyUrlLoad(String url) {
        if (urlLoadListener != null)
            urlLoadListener.onUrlLoad(url);
    }

    /**
     * Neither this setter nor setOnTouchEventListener checks for a provider.
     */
    public void setOnScrollChangedListener(IKOnScrollChangedListener onScrollChangedListener) {
        provider.setScrollChangedListener(onScrollChangedListener);
    }

    public void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener onTouchEventListener) {
        provider.setTouchEventListener(onTouchEventListener);
    }

}
