/*
 * Wraps one KWebView per tab, built at construction with clients that pass page start, finish,
 * progress and title, custom views, geolocation prompts, downloads and context menus to
 * MainController. Url, title and progress changes also go to KTabController, whose listeners hear
 * only about the current tab. A state field tells the home page from a web page: load moves it to
 * the web page, onHomeShown moves it back to home, and goForward on the home page returns to the
 * web page once something has been loaded. Loading converts typed text through toLoadableUrl, so
 * text that is not a url becomes a search. release ends the tab's use of its web view and acts
 * only once.
 */
package com.galvano.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.content.widget.infobar.handler.GeolocationHandler;
import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.glue.EmptyWebViewClient;
import com.galvano.browser.core.glue.EmptyWebViewDataClient;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.entity.UrlPatterns;
import com.galvano.browser.event.WebViewTab;
import com.galvano.browser.floatvideo.FloatVideoHelper;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.manager.NavigationManager;
import com.galvano.browser.utils.UrlUtil;

import java.util.ArrayList;

import kk.cc.antivirus.privatebrowsing.adblock.PBAdBlocker;

/**
 * One browser tab: its KWebView, whether it shows the home page or a web page, and how it was
 * opened (opener, other app, intent).
 */
public class Tab {

    /**
     * A new tab starts in STATE_LAST_HOME_PAGE.
     */
    public enum State {
        /**
         * The home page, at the bottom of the tab's history.
         */
        STATE_LAST_HOME_PAGE,
        STATE_WEB_PAGE
    }

    /**
     * The name the float video script (assets/floatvideo/xpFloatVideo.js) reports through.
     */
    static final String FLOAT_VIDEO_INTERFACE = "xpFloatVideoReporter";

    private final KTabController controller;
    private KWebView webView;
    private State state = State.STATE_LAST_HOME_PAGE;
    /**
     * Preserved tabs are left out of KTabController.getClosableTabCount.
     */
    private final boolean preserved;
    private final boolean incognito;
    private final String appId;
    /**
     * Set from the opener given to the constructor, or by another tab's addChild.
     */
    private Tab parent;
    private final ArrayList<Tab> children = new ArrayList<Tab>();
    private boolean attached;
    private boolean fromExternalApp;
    private boolean fromIntent;
    /**
     * One-shot requests for the next load, which clears the web view's history and then resets
     * them.
     */
    private boolean clearHistory;
    private boolean clearForward;
    private boolean hidden;
    private boolean openedFromSearch;
    private boolean reloading;
    /**
     * Set by load and not cleared in this class; it lets canGoForward and goForward return from
     * the home page to the web page.
     */
    private boolean webPageLoaded;
    /**
     * Keeps release from acting twice.
     */
    private boolean released;
    private Object homeState;
    /**
     * The last request that load accepted; getUrl falls back to it until the web view reports a
     * url.
     */
    private LoadRequest loadParams;
    // The page the web engine's requests come from, for the ad blocker (its request thread can't ask the WebView).
    private volatile String pageUrl;

    Tab(KTabController controller, Tab opener, boolean preserved, String appId, boolean incognito) {
        this.controller = controller;
        this.parent = opener;
        this.preserved = preserved;
        this.appId = appId;
        this.incognito = incognito;
        // The web view is built here, before the tab is added to any list.
        createWebView();
    }

    private void createWebView() {
        Activity activity = controller.getController().getActivity();
        IKWebViewProvider provider = BrowserApp.getInstance().getWebViewFactory().getWebViewFactory()
                .createProvider(activity, null, false, true);
        webView = new KWebView(activity);
        webView.setProvider(provider);
        // The private browsing mode is fixed for the tab's life by the constructor's incognito
        // argument.
        webView.setPrivateBrowingEnabled(incognito);
        // Paired with unbindWebSettings in release.
        BrowserSettings.getInstance().bindWebSettings(webView.getSettings());
        webView.setKWebViewClient(new EmptyWebViewClient() {
            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                // Written when a page starts; because the field is volatile, the request callback
                // below sees the new value on its own thread.
                pageUrl = url;
                // The main controller sees the page start before the tab listeners do.
                controller.getController().onPageStarted(Tab.this, url, favicon);
                controller.notifyTabStateChanged(Tab.this, "url", url);
            }

            @Override
            public void onPageCommitVisible(String url, boolean success) {
                // The engine's visited-history callback: pages reached by a link are recorded too.
                NavigationManager.getInstance().recordVisited(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Play store links open in the Play store app when it is there.
                return (UrlHandler.isPlayStoreUrl(url) || UrlHandler.isMarketUrl(url))
                        && UrlHandler.openInPlayStore(controller.getController().getActivity(), url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(String url) {
                // A request the ad blocker blocks gets its empty response.
                PBAdBlocker adBlocker = controller.getController().getModule(1);
                // With no ad blocker module, the request goes on to the float video check.
                WebResourceResponse blocked = adBlocker != null
                        ? adBlocker.getAdBlocker().shouldInterceptRequest(url, pageUrl) : null;
                if (blocked != null) {
                    return blocked;
                }
                // When neither the ad blocker nor the float video helper returns a response, null
                // is returned and the request is not intercepted here.
                return FloatVideoHelper.interceptRequest(webView.getWebView(), url);
            }

            @Override
            public void onPageFinished(String url) {
                // A finished page ends any reload flagged through setReloading.
                reloading = false;
                FloatVideoHelper.injectIfYoutube(webView.getWebView(), url);
                MainController mainController = controller.getController();
                mainController.onPageFinished(Tab.this);
                mainController.updateTitle(url, getTitle());
                // The ad blocker counts the requests it blocked for this page.
                mainController.getEventBus().post(new WebViewTab(webView.getWebView(), url, null));
                // The listeners get the title last, after the main controller and the event bus
                // have seen the finished page.
                controller.notifyTabStateChanged(Tab.this, "title", getTitle());
            }
        });
        webView.setKWebViewDataClient(new EmptyWebViewDataClient() {
            @Override
            public void onProgressChanged(int newProgress) {
                // Every progress step reaches the main controller, whichever tab it comes from;
                // the state listeners hear it only for the current tab.
                controller.getController().onPageProgress(getUrl());
                controller.notifyProgressChanged(Tab.this, newProgress);
            }

            @Override
            public void onReceivedTitle(String title) {
                controller.getController().updateTitle(getUrl(), title);
                controller.notifyTabStateChanged(Tab.this, "title", title);
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // When no orientation is given, the activity's current requested orientation is
                // kept.
                onShowCustomViewWithOrientation(view, controller.getController().getActivity()
                        .getRequestedOrientation(), callback);
            }

            @Override
            public void onShowCustomViewWithOrientation(View view, int orientation,
                                                        WebChromeClient.CustomViewCallback callback) {
                controller.getController().showCustomView(view, true, orientation, callback);
            }

            @Override
            public void onHideCustomView() {
                controller.getController().hideCustomView();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return controller.getController().getVideoLoadingProgressView();
            }

            // Holds the last geolocation bar shown, so the hide callback can dismiss it; a second
            // prompt replaces the reference.
            private InfoBar geolocationBar;

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                geolocationBar = new GeolocationHandler(callback, origin,
                        controller.getController().getActivity(), null).getInfoBar();
                // Geolocation bars go to the bottom container, while showInfoBar uses
                // getInfobarContainer.
                webView.getBottomInfobarContainer().addInfoBar(geolocationBar);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                if (geolocationBar != null) {
                    geolocationBar.dismiss();
                }
            }
        });
        // Registered under FLOAT_VIDEO_INTERFACE, the name the page script calls.
        webView.getWebView().addJavascriptInterface(
                new FloatVideoHelper.FloatVideoReporter(webView.getWebView()), FLOAT_VIDEO_INTERFACE);
        webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                controller.getController().onCreateContextMenu(menu, v, menuInfo);
            }
        });
        webView.setDownloadListener(new IKDownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, String filename, long contentLength) {
                MainController mainController = controller.getController();
                // The download carries the cookies the cookie manager holds for the download url,
                // and the url of the page that started it.
                mainController.requestDownload(mainController.getActivity(), "others",
                        CookieManager.getInstance().getCookie(url), url, userAgent, mimetype,
                        contentDisposition, contentLength, webView.getUrl());
            }
        });
    }

    public State getState() {
        return state;
    }

    public boolean isHomePage() {
        return state != State.STATE_WEB_PAGE;
    }

    public boolean isIncognito() {
        return incognito;
    }

    public KWebView getWebView() {
        return webView;
    }

    public KWebView getKWebView() {
        return webView;
    }

    public String getAppId() {
        return appId;
    }

    public String getUrl() {
        // The web view's own url comes first. Before it has one, the last request's text is
        // returned unconverted: after loading "cats", getUrl gives "cats" while getLoadedUrl gives
        // the search url.
        if (webView != null && webView.getUrl() != null) {
            return webView.getUrl();
        }
        return loadParams == null ? null : loadParams.getUrl();
    }

    public String getTitle() {
        return webView == null ? null : webView.getTitle();
    }

    /**
     * The url of the last load request, as asked for.
     */
    public String getLoadedUrl() {
        // Converts the stored text again with toLoadableUrl, so a typed search term comes back as
        // a search url.
        return loadParams == null ? null : toLoadableUrl(loadParams.getUrl());
    }

    public LoadRequest getLoadParams() {
        return loadParams;
    }

    public boolean canGoBack() {
        // True on every web page, even the first in its history, because goBack then hands over to
        // the action listener.
        return !isHomePage();
    }

    /**
     * On the home page the web page left by going home is ahead.
     */
    public boolean canGoForward() {
        if (isHomePage()) {
            return webPageLoaded;
        }
        return webView != null && webView.canGoForward();
    }

    /**
     * Told of every back key before the controller decides what back does; the tab keeps no
     * state of its own to undo.
     */
    public void onBackPressed() {
    }

    /**
     * Back in the web view's history; from the first page, or on the home page, the controller's
     * action listener decides (home page, closing the tab, quitting).
     */
    public void goBack() {
        // Only a web page with earlier history goes back inside the web view.
        if (!isHomePage() && webView != null && webView.canGoBack()) {
            webView.goBackPage();
        } else {
            // The action listener is called without a null check, so it must be set before back,
            // forward from home, or home is used.
            controller.getActionListener().onTabGoBack(this);
        }
    }

    public void goForward() {
        if (isHomePage()) {
            if (webPageLoaded) {
                // The listener acts before the state turns to web page and the listeners hear
                // "state" "web"; with no page loaded yet, forward from home does nothing.
                controller.getActionListener().onTabGoForward(this);
                state = State.STATE_WEB_PAGE;
                controller.notifyTabStateChanged(this, "state", "web");
            }
        } else if (webView != null && webView.canGoForward()) {
            webView.getProvider().goForward();
        }
    }

    public void goHome() {
        controller.getActionListener().onTabGoHome(this);
    }

    /**
     * Called by the controller when it shows the home page for this tab.
     */
    public void onHomeShown() {
        // Sets the state without notifying anyone; refreshState sends "home" or "web" to the
        // listeners.
        state = State.STATE_LAST_HOME_PAGE;
    }

    public void onPause() {
        if (webView != null) {
            webView.setPaused(true);
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.setPaused(false);
        }
    }

    /**
     * Stops the page and frees the web view, delayMillis later (0: at once); a tab is not used
     * again after this.
     */
    public void release(boolean clearCache, int delayMillis) {
        if (webView == null || released) {
            return;
        }
        // Set first, so a second call returns at once, even while a delayed destroy is still
        // pending.
        released = true;
        // Stopping the page, clearing the cache and unbinding the settings happen at once; only
        // releaseResources waits for the delay.
        webView.stopLoading();
        if (clearCache) {
            webView.clearCache();
        }
        BrowserSettings.getInstance().unbindWebSettings(webView.getSettings());
        final KWebView view = webView;
        Runnable destroy = new Runnable() {
            @Override
            public void run() {
                view.releaseResources();
            }
        };
        if (delayMillis > 0) {
            // Example: release(false, 500) stops the page now and frees its resources 500 ms later
            // through the view's postDelayed.
            view.postDelayed(destroy, delayMillis);
        } else {
            destroy.run();
        }
    }

    /**
     * Loads the last request again.
     */
    public void restore() {
        if (loadParams != null && webView != null) {
            // Converts the stored text again, so a search term becomes a search url of the engine
            // set now.
            webView.loadUrl(toLoadableUrl(loadParams.getUrl()));
        }
    }

    public void refreshState() {
        controller.notifyTabStateChanged(this, "state", isHomePage() ? "home" : "web");
    }

    public void toggleDesktopMode(String url) {
        if (webView == null) {
            return;
        }
        // Each call flips the user agent between mobile and desktop.
        webView.setMobileUserAgent(!webView.isMobileUserAgent());
        // Only a web page with a non-empty url reloads; on the home page, the new agent applies
        // from the next load on.
        if (!isHomePage() && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    public void showInfoBar(InfoBar infoBar) {
        if (infoBar != null && webView != null) {
            webView.getInfobarContainer().addInfoBar(infoBar);
        }
    }

    public Object getHomeState() {
        return homeState;
    }

    public void setHomeState(Object state) {
        homeState = state;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isFromExternalApp() {
        return fromExternalApp;
    }

    public void setFromExternalApp(boolean fromExternalApp) {
        this.fromExternalApp = fromExternalApp;
    }

    public boolean hasOpener() {
        return parent != null;
    }

    public Tab getParent() {
        return parent;
    }

    public boolean isPreserved() {
        return preserved;
    }

    /**
     * A tab opened by an intent stays when the task goes back to the calling app.
     */
    public boolean isRetained() {
        return fromIntent;
    }

    /**
     * Tabs of other apps are not children of the current tab.
     */
    public boolean isStandalone() {
        return appId != null;
    }

    public void addChild(Tab child) {
        // Duplicate children are ignored; the child's parent becomes this tab, replacing any
        // earlier opener.
        if (child != null && !children.contains(child)) {
            children.add(child);
            child.parent = this;
        }
    }

    public void markFromIntent() {
        fromIntent = true;
    }

    public void setClearHistory(boolean clearHistory) {
        this.clearHistory = clearHistory;
    }

    public void setClearForward(boolean clearForward) {
        this.clearForward = clearForward;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setOpenedFromSearch(boolean openedFromSearch) {
        this.openedFromSearch = openedFromSearch;
    }

    /**
     * The web view's back-forward list, for a tab that starts where this one is.
     */
    public Bundle getNavigationState() {
        Bundle state = new Bundle();
        // Without a web view the bundle is empty. The bundle can be passed as navigationState to
        // another tab's load.
        if (webView != null) {
            webView.saveState(state);
        }
        return state;
    }

    public void load(LoadRequest request, boolean fromHome, boolean incognito, Bundle navigationState,
                     boolean allowEmpty, boolean closeParent) {
        if (navigationState != null && webView != null) {
            // The saved history is restored first, then the request is loaded.
            webView.restoreState(navigationState);
        }
        load(request, fromHome, incognito, allowEmpty, closeParent);
    }

    /**
     * Loads the request in this tab's web view; text that is not a url is searched with the
     * current search engine.
     */
    public void load(LoadRequest request, boolean fromHome, boolean incognito, boolean allowEmpty,
                     boolean closeParent) {
        if (request == null || webView == null) {
            return;
        }
        String url = toLoadableUrl(request.getUrl());
        // Nothing happens for a null request, a missing web view, or empty text without
        // allowEmpty; state and loadParams then stay unchanged.
        if (TextUtils.isEmpty(url) && !allowEmpty) {
            return;
        }
        loadParams = request;
        // Either flag clears the history before the new page loads. clearForward is used up here,
        // while clearHistory clears once more after loadUrl and is used up there.
        if (clearForward || clearHistory) {
            webView.getProvider().clearHistory();
            clearForward = false;
        }
        // The state and webPageLoaded change before loadUrl, so code reached from the load sees a
        // web-page tab.
        state = State.STATE_WEB_PAGE;
        webPageLoaded = true;
        webView.loadUrl(url);
        if (clearHistory) {
            webView.getProvider().clearHistory();
            clearHistory = false;
        }
        // The listeners get the converted url, such as the search url for typed text.
        controller.notifyTabStateChanged(this, "url", url);
    }

    static String toLoadableUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        String fixed = UrlUtil.fixUrl(text).trim();
        if (UrlPatterns.INTERNAL_URL.matcher(fixed).matches() || UrlUtil.getSchemeType(fixed) != 0) {
            return fixed;
        }
        if (Patterns.WEB_URL.matcher(fixed).matches()) {
            return Uri.parse(fixed).getScheme() == null ? "http://" + fixed : fixed;
        }
        SearchEngine engine = BrowserSettings.getInstance().getSearchEngine();
        // The search url is built from the original input text, not the fixed text; with no engine
        // set, the fixed text is returned.
        return engine == null ? fixed : engine.buildSearchUrl(text);
    }
}
