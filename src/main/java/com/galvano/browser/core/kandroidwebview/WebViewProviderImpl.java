/*
 * Wraps one tab's stock platform web view behind the engine-neutral provider interface, and most
 * methods forward straight to the ElementWebView. The constructor builds the web view, its flipper
 * container and a settings adapter, copies the manager's incognito flag and registers with
 * WebViewManager so the manager's calls across all tabs reach this view. destroy unregisters the
 * provider and tears the view down, and a second call does nothing. Each load or reload stamps
 * lastUpdateTime, and engine-neutral clients and listeners are wrapped in this package's adapters
 * before the platform sees them, with downloads checked against a per-url block list first.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One tab's web view on the stock engine: an ElementWebView inside its flipper, with the
 * engine-neutral clients wrapped by the adapters of this package.
 */
public class WebViewProviderImpl implements IKWebViewProvider {
    /**
     * The single web view this provider drives; nearly every method below forwards to it.
     */
    private final ElementWebView webView;
    /**
     * Layout parent of webView; addChildView stacks extra views into it, and getFlipper hands it
     * out.
     */
    private final KAndroidWebViewFlipper flipper;
    /**
     * Built once over this web view's settings, so getWebSettings returns the same adapter every
     * time.
     */
    private final WebSettingsAdapter settings;
    /**
     * Copied from the manager's incognito flag at construction; turning incognito on or off later
     * does not change it, only setPrivateBrowsing does.
     */
    private boolean privateBrowsing;
    /**
     * Urls whose downloads the download listener drops, compared by exact string;
     * setDownloadEnabled adds and removes entries.
     */
    private final Set<String> downloadDisabledUrls = new HashSet<String>();
    /**
     * The engine-neutral client last set, kept so getWebViewClient can return it instead of the
     * platform adapter built around it.
     */
    private IKWebViewClient webViewClient;
    private IKWebBackForwardListClient backForwardListClient;
    /**
     * Set to true by the first destroy and never cleared.
     */
    private boolean destroyed;
    /**
     * Wall-clock milliseconds of construction or of the latest loadUrl, loadData,
     * loadUrlWithHeaders, loadContentWithParams or reload call; goBack and goForward leave it
     * unchanged.
     */
    private long lastUpdateTime;

    public WebViewProviderImpl(AbstractKWebView.ViewConfig config) {
        // The config's own context is used when present; otherwise the context comes from the
        // config's client.
        Context context = config.getContext() != null ? config.getContext()
                : config.getClient().getContext();
        webView = new ElementWebView(context);
        flipper = new KAndroidWebViewFlipper(context, webView);
        settings = new WebSettingsAdapter(webView.getSettings());
        webView.setSaveEnabled(config.isSaveEnabled());
        // The view starts out online; setNetworkEnabled changes this later.
        webView.setNetworkAvailable(true);
        WebViewManager manager = WebViewManager.getInstance(context);
        privateBrowsing = manager.isIncognito();
        // Registration is what lets WebViewManager pause timers, clear the cache and change image
        // or window settings across every tab; destroy reverses it.
        manager.add(this);
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public ElementWebView getElementWebView() {
        return webView;
    }

    @Override
    public KAndroidWebViewFlipper getFlipper() {
        return flipper;
    }

    @Override
    public void pauseTimers() {
        // Platform web view timers are process-wide, so pausing them through this view pauses them
        // for every web view.
        webView.pauseTimers();
    }

    @Override
    public int getContentHeight() {
        return webView.getContentHeight();
    }

    @Override
    public void resumeTimers() {
        webView.resumeTimers();
    }

    @Override
    public boolean isPrivateBrowsing() {
        return privateBrowsing;
    }

    @Override
    public void setPrivateBrowsing(boolean privateBrowsing) {
        this.privateBrowsing = privateBrowsing;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public String getTitleText() {
        return webView.getTitle();
    }

    @Override
    public void setContextMenuListener(View.OnCreateContextMenuListener l) {
        webView.setOnCreateContextMenuListener(l);
    }

    @Override
    public void setLongClickListener(View.OnLongClickListener listener) {
        webView.setOnLongClickListener(listener);
    }

    @Override
    public void destroy() {
        if (destroyed) {
            // A repeated destroy stops here, so the manager removal and WebView.destroy each run
            // only once.
            return;
        }
        destroyed = true;
        // Unregistering before the teardown keeps later manager calls from reaching this view.
        WebViewManager.getInstance(webView.getContext()).remove(this);
        // The web view is detached from its flipper before it is destroyed.
        flipper.removeView(webView);
        webView.destroy();
    }

    @Override
    public String[] splitUrlParts(String url, String delim) {
        // Pattern.quote makes the delimiter literal: "a.b.c" split on "." gives ["a", "b", "c"],
        // whereas an unquoted "." would match every character and leave an empty array.
        // String.split also drops trailing empty parts, so "a/b/" on "/" gives ["a", "b"].
        return url == null ? null : url.split(Pattern.quote(delim));
    }

    @Override
    public void addChildView(View child) {
        // FrameLayout draws later children above earlier ones, so the added child sits on top of
        // the web view.
        flipper.addView(child);
    }

    @Override
    public void loadUrl(String url) {
        lastUpdateTime = System.currentTimeMillis();
        webView.loadUrl(url);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return webView.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyDownWithModifiers(int keyCode, int metaState, KeyEvent event) {
        return webView.onKeyDown(keyCode, event);
    }

    @Override
    public void setHorizontalScrollEnabled(boolean use) {
        webView.setHorizontalScrollBarEnabled(use);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        lastUpdateTime = System.currentTimeMillis();
        webView.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadUrlWithHeaders(String url, Map<String, String> additionalHttpHeaders) {
        lastUpdateTime = System.currentTimeMillis();
        // Null headers fall back to the one-argument loadUrl.
        if (additionalHttpHeaders == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    public void loadContentWithParams(String content, String mimeType, String encoding,
            String historyUrl, String baseUrl) {
        lastUpdateTime = System.currentTimeMillis();
        // The platform call takes the base url first and the content second, while the history url
        // stays last.
        webView.loadDataWithBaseURL(baseUrl, content, mimeType, encoding, historyUrl);
    }

    @Override
    public void setOverScrollMode(int layerType) {
        webView.setOverScrollMode(layerType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Goes through ElementWebView's override, so a press also records its location and the
        // touch listener sees the event before the web view does.
        return webView.onTouchEvent(event);
    }

    /**
     * A null client puts the platform's default back.
     */
    @Override
    public void setWebViewClient(IKWebViewClient client) {
        webViewClient = client;
        // Only the adapter reaches the platform; the raw client is kept in the field for
        // getWebViewClient.
        webView.setWebViewClient(client != null ? new WebViewClientAdapter(client) : new WebViewClient());
    }

    @Override
    public void setWebChromeClient(IKWebViewDataClient client) {
        // Each call installs a new adapter, replacing whatever chrome client the view had before.
        webView.setWebChromeClient(new WebChromeClientAdapter(client));
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void reload() {
        lastUpdateTime = System.currentTimeMillis();
        webView.reload();
    }

    /**
     * Also removes the cached files on disk, which all web views share.
     */
    @Override
    public void clearCache() {
        webView.clearCache(true);
    }

    @Override
    public void clearFormData() {
        webView.clearFormData();
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean use) {
        webView.setVerticalScrollBarEnabled(use);
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public float getScale() {
        return webView.getScale();
    }

    @Override
    public IKWebViewClient getWebViewClient() {
        return webViewClient;
    }

    @Override
    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    @Override
    public void evaluateJavascript(String script) {
        // Passing no result callback discards any value the script returns.
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void setScrollPosition(int x, int y) {
        // scrollTo takes absolute pixel offsets, not a change from the current position.
        webView.scrollTo(x, y);
    }

    @Override
    public void setNetworkEnabled(boolean networkEnabled) {
        webView.setNetworkAvailable(networkEnabled);
    }

    @Override
    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * The stock WebView does not hand out its selection.
     */
    @Override
    public String getSelectedText() {
        return null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return webView.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return webView.dispatchKeyEvent(event);
    }

    /**
     * Only the current page's icon is known.
     */
    @Override
    public Bitmap getFaviconForUrl(String url) {
        // TextUtils.equals accepts nulls, so a null url matches only while the view has no url
        // either.
        return TextUtils.equals(url, webView.getUrl()) ? webView.getFavicon() : null;
    }

    @Override
    public IKWebBackForwardList restoreHistoryState(Bundle inState) {
        // Each history call wraps the platform list in a new adapter, so two calls never return
        // the same object.
        return new WebBackForwardListAdapter(webView.restoreState(inState));
    }

    @Override
    public SslCertificate getCertificate() {
        return webView.getCertificate();
    }

    @Override
    public int getProgress() {
        // The platform reports progress from 0 to 100.
        return webView.getProgress();
    }

    @Override
    public IKWebBackForwardList getBackForwardList() {
        // copyBackForwardList returns a copy, so navigation after this call does not change the
        // returned list.
        return new WebBackForwardListAdapter(webView.copyBackForwardList());
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void goForward() {
        webView.goForward();
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public void requestFocusNodeHref(Message hrefMsg) {
        webView.requestFocusNodeHref(hrefMsg);
    }

    @Override
    public AbstractKWebView.HitTestInfo getHitTestInfo() {
        AbstractKWebView.HitTestInfo info = new AbstractKWebView.HitTestInfo(webView.getHitTestResult());
        // The web view is attached to the hit test info so callers can reach the view through it.
        info.setView(webView);
        return info;
    }

    @Override
    public void setRequestFocusAllowed(boolean allowRequestFocus) {
        webView.setFocusable(allowRequestFocus);
        // Both flags are set together so the view gains or loses focus the same way for keys and
        // for touch.
        webView.setFocusableInTouchMode(allowRequestFocus);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        // The object is exposed under the given name to scripts running in this view's pages.
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        webView.onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return webView.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return webView.onGenericMotionEvent(event);
    }

    @Override
    public IKWebSettings getWebSettings() {
        return settings;
    }

    @Override
    public View getView() {
        // Returns the web view itself, whereas getFlipper returns the container around it.
        return webView;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return webView.onKeyLongPress(keyCode, event);
    }

    /**
     * Downloads from a url turned off with setDownloadEnabled are dropped.
     */
    @Override
    public void setDownloadListener(IKDownloadListener listener) {
        final DownloadListenerAdapter adapter = new DownloadListenerAdapter(listener);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // The set is checked when each download starts, not when the listener is
                // installed, so a later setDownloadEnabled applies to this listener too. A url
                // differing in any character, such as an added query, is not blocked.
                if (!downloadDisabledUrls.contains(url)) {
                    adapter.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                }
            }
        });
    }

    @Override
    public void setDownloadEnabled(String url, boolean enabled) {
        if (enabled) {
            // Removing a url that was never added does nothing, and adding one twice keeps a
            // single entry.
            downloadDisabledUrls.remove(url);
        } else {
            downloadDisabledUrls.add(url);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        return webView.performAccessibilityAction(action, arguments);
    }

    @Override
    public void dispatchAccessibilityEvent(AccessibilityEvent event) {
        webView.onInitializeAccessibilityEvent(event);
    }

    @Override
    public void setScrollBarFadingEnabled(boolean use) {
        webView.setScrollbarFadingEnabled(use);
    }

    @Override
    public int getScrollY() {
        // Scroll offsets are in pixels of the web view.
        return webView.getScrollY();
    }

    @Override
    public int getScrollX() {
        return webView.getScrollX();
    }

    @Override
    public void setFindListener(IKFindListener listener) {
        // A null listener clears the platform find listener rather than wrapping null.
        webView.setFindListener(listener != null ? new FindListenerAdapter(listener) : null);
    }

    @Override
    public void setScrollChangedListener(IKOnScrollChangedListener listener) {
        webView.setOnScrollChangedListener(listener);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return webView.onHoverEvent(event);
    }

    @Override
    public IKWebBackForwardList saveHistoryState(Bundle outState) {
        // saveState writes the history into outState, and the list it returns is wrapped in a new
        // adapter.
        return new WebBackForwardListAdapter(webView.saveState(outState));
    }

    @Override
    public int getContentWidth() {
        // ElementWebView gives its horizontal scroll range as the content width.
        return webView.getContentWidth();
    }

    /**
     * A width or height of 0 takes the view's own. Returns null while the view has no size.
     */
    @Override
    public Bitmap createSnapshot(int width, int height, Bitmap.Config backgroundFrom,
            boolean isPrivateMode) {
        int w = width > 0 ? width : webView.getWidth();
        int h = height > 0 ? height : webView.getHeight();
        // With width 0 and height 300 on a 1080 by 1920 view, the bitmap is 1080 by 300; before
        // layout both view sizes are 0, hence the null.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                backgroundFrom != null ? backgroundFrom : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by minus the scroll offset puts the visible part at the bitmap's origin: with
        // scrollY 500, page row 500 lands on bitmap row 0.
        canvas.translate(-webView.getScrollX(), -webView.getScrollY());
        webView.draw(canvas);
        return bitmap;
    }

    @Override
    public void setBackForwardListClient(IKWebBackForwardListClient client) {
        backForwardListClient = client;
    }

    /**
     * The stock WebView does not report a text selection.
     */
    @Override
    public boolean isSelectionActive() {
        return false;
    }

    @Override
    public void setTouchEventListener(ElementWebView.IKOnTouchEventListener listener) {
        // The listener sees each touch before the web view and consumes it by returning true.
        webView.setOnTouchEventListener(listener);
    }

    @Override
    public void clearMatches() {
        // Removes the highlights left by the latest find in page.
        webView.clearMatches();
    }

    /**
     * IKWebSettings on the platform WebSettings.
     */
    private static class WebSettingsAdapter implements IKWebSettings {
        /**
         * Every setter below writes straight through to this platform object, and the getters read
         * it back.
         */
        private final WebSettings settings;

        WebSettingsAdapter(WebSettings settings) {
            this.settings = settings;
        }

        @Override
        public void setJavaScriptEnabled(boolean flag) {
            settings.setJavaScriptEnabled(flag);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setAppCacheEnabled(boolean flag) {
            settings.setAppCacheEnabled(flag);
        }

        @Override
        public void setDatabaseEnabled(boolean flag) {
            settings.setDatabaseEnabled(flag);
        }

        @Override
        public void setDomStorageEnabled(boolean flag) {
            settings.setDomStorageEnabled(flag);
        }

        @Override
        public boolean isJavaScriptEnabled() {
            return settings.getJavaScriptEnabled();
        }

        @Override
        public String getUserAgentString() {
            return settings.getUserAgentString();
        }

        @Override
        public void setUserAgent(String userAgent) {
            settings.setUserAgentString(userAgent);
        }

        @Override
        public void setLoadWithOverviewMode(boolean overview) {
            settings.setLoadWithOverviewMode(overview);
        }

        @Override
        public void setSaveFormData(boolean save) {
            settings.setSaveFormData(save);
        }

        @Override
        public void setBuiltInZoomControls(boolean enabled) {
            settings.setBuiltInZoomControls(enabled);
        }

        @Override
        public void setDisplayZoomControls(boolean visible) {
            settings.setDisplayZoomControls(visible);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setDatabasePath(String databasePath) {
            settings.setDatabasePath(databasePath);
        }

        @SuppressWarnings("deprecation")
        @Override
        public String getDatabasePath() {
            return settings.getDatabasePath();
        }

        @Override
        public void setMinimumFontSize(int minimumFontSize) {
            settings.setMinimumFontSize(minimumFontSize);
        }

        @Override
        public void setMinimumLogicalFontSize(int minimumLogicalFontSize) {
            settings.setMinimumLogicalFontSize(minimumLogicalFontSize);
        }

        @Override
        public void setTextZoom(int textZoom) {
            settings.setTextZoom(textZoom);
        }

        @Override
        public void setSupportMultipleWindows(boolean support) {
            settings.setSupportMultipleWindows(support);
        }

        @Override
        public void setUseWideViewPort(boolean use) {
            settings.setUseWideViewPort(use);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setLayoutAlgorithm(LayoutAlgorithm l) {
            // Each neutral value maps to the platform constant of the same name; a value with no
            // case leaves the layout algorithm as it was.
            switch (l) {
                case NORMAL:
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    break;
                case SINGLE_COLUMN:
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    break;
                case NARROW_COLUMNS:
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                    break;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setPluginState(PluginState state) {
            // Same mapping by name as the layout algorithm; a value with no case leaves the plugin
            // state unchanged.
            switch (state) {
                case ON:
                    settings.setPluginState(WebSettings.PluginState.ON);
                    break;
                case ON_DEMAND:
                    settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
                    break;
                case OFF:
                    settings.setPluginState(WebSettings.PluginState.OFF);
                    break;
            }
        }

        @Override
        public void setDefaultTextEncoding(String defaultTextEncoding) {
            // The neutral name differs from the platform's, which ends in "Name".
            settings.setDefaultTextEncodingName(defaultTextEncoding);
        }

        @Override
        public void setStandardFontFamily(String standardFontFamily) {
            settings.setStandardFontFamily(standardFontFamily);
        }

        @Override
        public void setDefaultFixedFontSize(int size) {
            settings.setDefaultFixedFontSize(size);
        }

        @Override
        public void setDefaultFontSize(int defaultFontSize) {
            settings.setDefaultFontSize(defaultFontSize);
        }

        @Override
        public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
            settings.setJavaScriptCanOpenWindowsAutomatically(flag);
        }

        @Override
        public void setCacheMode(int mode) {
            // The mode is passed on unchanged, so it has to be one of WebSettings' cache mode
            // constants.
            settings.setCacheMode(mode);
        }

        @Override
        public void setGeolocationEnabled(boolean flag) {
            settings.setGeolocationEnabled(flag);
        }

        @Override
        public String getDefaultUserAgent(Context context) {
            // A static platform call that returns the engine's default agent, not whatever
            // setUserAgent stored; getUserAgentString reports the stored one.
            return WebSettings.getDefaultUserAgent(context);
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            settings.setAllowFileAccess(allow);
        }

        @Override
        public void setLoadsImagesAutomatically(boolean loadImages) {
            settings.setLoadsImagesAutomatically(loadImages);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setAppCachePath(String appCachePath) {
            settings.setAppCachePath(appCachePath);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setAppCacheMaxSize(long appCacheMaxSize) {
            settings.setAppCacheMaxSize(appCacheMaxSize);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setGeolocationDatabasePath(String databasePath) {
            settings.setGeolocationDatabasePath(databasePath);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setAllowFileAccessFromFileURLs(boolean flag) {
            settings.setAllowFileAccessFromFileURLs(flag);
        }

        /**
         * The stock WebView picks its own surface, so there is nothing to set.
         */
        @Override
        public void setUseTextureView(boolean use) {
        }

        @Override
        public String getDefaultTextEncodingName() {
            return settings.getDefaultTextEncodingName();
        }
    }
}
