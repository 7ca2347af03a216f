package com.galvano.browser.model.impl.manager;

import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Turns the pages the web views load into history visits. Visits recorded before start() wait
 * until the startup's non-essential work begins.
 */
public class NavigationManager {

    private static NavigationManager instance;

    private final List<String> pending = new ArrayList<String>();
    private boolean started;
    // The url each view recorded itself for its current load, until the engine reports a visit.
    private final Map<KWebView, String> recordedByView = new WeakHashMap<KWebView, String>();

    public static synchronized NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    public void start() {
        List<String> urls;
        synchronized (this) {
            started = true;
            urls = new ArrayList<String>(pending);
            pending.clear();
        }
        for (String url : urls) {
            addVisit(url);
        }
    }

    /**
     * Web pages only (http and https) of normal tabs, and only while the settings save the history.
     */
    public void recordUrl(KWebView view, String url) {
        record(view, url, true);
    }

    /**
     * The engine's visited-history callback. The page the view's own load recorded already (the
     * same history row) is not counted again; any other, a page reached by a link, is.
     */
    public void recordVisited(KWebView view, String url) {
        synchronized (this) {
            String recorded = recordedByView.remove(view);
            if (recorded != null && LoadRequest.normalizeUrl(recorded).equals(LoadRequest.normalizeUrl(url))) {
                return;
            }
        }
        record(view, url, false);
    }

    private void record(KWebView view, String url, boolean byLoad) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        if (view != null && view.isPrivateBrowsing()) {
            return;
        }
        synchronized (this) {
            if (byLoad && view != null) {
                recordedByView.put(view, url);
            }
            if (!started) {
                pending.add(url);
                return;
            }
        }
        addVisit(url);
    }

    private void addVisit(final String url) {
        BrowserSettings settings = BrowserSettings.getInstance();
        if (settings != null && !settings.isSaveHistory()) {
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DataManager.getInstance().getHistory().addVisit(null, url, System.currentTimeMillis(), null, null, null);
            }
        });
    }
}
