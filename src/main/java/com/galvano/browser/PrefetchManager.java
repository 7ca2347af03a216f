/*
 * Builds a small HTML page of prefetch link tags and loads it in an off-screen web view so the
 * engine fetches those URLs ahead of use, then tears the view down. startPrefetch creates or
 * reuses the singleton, registers it for network changes and, when online, builds the page on a
 * TaskExecutor thread before posting the load to the UI thread. The page holds two fixed seed URLs
 * plus often-visited history URLs. Acting as the view's client, onLoadResource waits for the last
 * appended URL and schedules release five seconds later. Network changes either release everything
 * or rebuild and reload the page; instance, webView and lastPrefetchUrl are the shared state.
 */
package com.galvano.browser;

import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.glue.EmptyWebViewClient;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.http.NetworkStateObserver;
import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.HistoryDao;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.task.TaskExecutor;

import java.util.Vector;

import org.chromium.base.ThreadUtils;

public class PrefetchManager extends EmptyWebViewClient implements NetworkStateObserver.NetworkStateListener {
    /**
     * Cleared only by release, so the next startPrefetch after a release builds a fresh manager.
     */
    private static PrefetchManager instance; 
    public static void startPrefetch() {
        if (instance == null) {
            instance = new PrefetchManager();
        }
        instance.checkNetworkAndPrefetch();
    }

    private KWebView webView = null;

    private void checkNetworkAndPrefetch() {
        // Registered before the availability check, so an offline start still prefetches once
        // onNetworkStateChanged reports a connection.
        NetworkStateObserver.addListener(this);
        if (!NetworkStateObserver.isNetworkAvailable(BrowserActivity.getInstance())) {
            return;
        }
        prefetchInBackground();
    }

    private void prefetchInBackground() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = buildHtml();
                loadHtml(builder.toString());
            }
        });
    }

    /**
     * Any existing view is stopped, unbound from settings and released before being replaced, so a
     * retry after a reconnect does not keep the older view loading.
     */
    private void loadHtml(final String html) {
        ThreadUtils.postOnUiThread(new Runnable() {

            @Override
            public void run() {
                IKWebViewProvider provider = BrowserApp.getInstance().getCoreManager().getWebViewFactory().createProvider(
                        BrowserActivity.getInstance(), null, false, false);
                if (webView != null) {
                    webView.stopLoading();
                    BrowserSettings.getInstance().unbindWebSettings(webView.getSettings());
                    webView.releaseResources();
                }
                webView = new KWebView(BrowserActivity.getInstance());
                webView.setProvider(provider);
                webView.init();
                // Routes this view's onLoadResource callbacks back to this manager, which is how
                // the final prefetch is detected.
                webView.setKWebViewClient(PrefetchManager.this);
                webView.loadData(html, null, null);
            }
        });
    }

    /**
     * Appending order decides lastPrefetchUrl: if any history entry qualifies, the last qualifying
     * history URL is tracked; otherwise it is the second seed URL.
     */
    private StringBuilder buildHtml() {
        StringBuilder builder = createHtmlBuilder();
        appendSeedLinks(builder);
        appendHistoryLinks(builder);
        appendHtmlFooter(builder);
        return builder;
    }

    private StringBuilder appendSeedLinks(StringBuilder builder) {
        String[] urls = { "http://www.google.com", "http://prefetch.example/b/?mid=" };
        for (int i = 0; i < urls.length; i++) {
            appendPrefetchLink(builder, urls[i]);
        }
        return builder;
    }

    // Popular in history.
    private StringBuilder appendHistoryLinks(StringBuilder builder) {
        Vector<BookmarkItem> list = HistoryDao.query(BrowserActivity.getInstance(), 6);
        if (list != null && !list.isEmpty()) {
            for (BookmarkItem item : list) {
                // Only frequently visited entries are prefetched: 4 visits is skipped, 5 or more
                // is appended.
                if (item.getVisits() < 5) {
                    continue;
                }
                appendPrefetchLink(builder, item.getUrl());
            }
        }
        return builder;
    }

    private StringBuilder createHtmlBuilder() {
        return new StringBuilder("<body><head>");
    }

    private String lastPrefetchUrl = null;

    private StringBuilder appendPrefetchLink(StringBuilder builder, String url) {
        // Overwritten on every append, so after buildHtml it holds the last link in the page.
        lastPrefetchUrl = url;
        // HTML-encoding keeps quotes and ampersands in the URL from breaking the href attribute,
        // e.g. "a&b" becomes "a&amp;b".
        return builder.append("<link rel=\"prefetch\" href=\"" + (url == null ? null : TextUtils.htmlEncode(url)) + "\">");
    }

    private StringBuilder appendHtmlFooter(StringBuilder builder) {
        return builder.append("</head></body>");
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo info) {
        // A connection triggers a full rebuild and reload, which replaces any current view in
        // loadHtml.
        if (!NetworkStateObserver.isConnected(info)) {
            release();
        } else {
            // Try again.
            prefetchInBackground();
        }
    }

    /**
     * The listener is removed and the singleton cleared only when a view exists; with no view this
     * returns without touching either.
     */
    private void release() {
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        BrowserSettings.getInstance().unbindWebSettings(webView.getSettings());
        webView.releaseResources();
        NetworkStateObserver.removeListener(this);
        webView = null;
        instance = null;
    }

    @Override
    public void onLoadResource(String url) {
        // Exact string match against the last appended URL; loads of earlier links are ignored.
        if (!url.equals(lastPrefetchUrl)) {
            return;
        }

        // Last task, cleanup in the future.
        new Handler(ThreadUtils.getUiThreadLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                release();
            }
        }, 5000);
    }
}
