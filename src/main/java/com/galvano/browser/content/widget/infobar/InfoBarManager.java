package com.galvano.browser.content.widget.infobar;

import android.app.Activity;
import android.graphics.Color;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.Tab;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.ui.BrowserMainView;

/**
 * Hands a posted info bar to the current tab and counts how many bars were shown.
 */
public class InfoBarManager {

    /**
     * Shown bars, counted per key.
     */
    public static class Counter {
        private int count;
        private String key = "";

        public synchronized int getCount() {
            return count;
        }

        public synchronized void increment() {
            count++;
        }

        public synchronized void reset(String key) {
            this.key = key;
            count = 0;
        }
    }

    public static final Counter counter = new Counter();
    private static InfoBar pending;

    private final MainController controller;
    private final KTabController tabController;

    public InfoBarManager(MainController controller, KTabController tabController) {
        this.controller = controller;
        this.tabController = tabController;
    }

    /**
     * Keeps the bar until a tab asks for one through InfoBar.create.
     */
    public static synchronized void post(InfoBar infoBar) {
        pending = infoBar;
    }

    static synchronized InfoBar takePending() {
        InfoBar infoBar = pending;
        pending = null;
        return infoBar;
    }

    /**
     * Shows the posted bar, if any, on the current tab.
     */
    public void show(Activity activity, BrowserMainView mainView) {
        Tab tab = tabController.getCurrentTab();
        InfoBar infoBar = tab != null ? InfoBar.create(activity) : null;
        if (tab != null && infoBar != null) {
            tab.showInfoBar(infoBar);
            counter.increment();
        }
    }

    /**
     * Repaints the bars of the current tab for the night or day theme.
     */
    public void onNightModeChanged() {
        Tab tab = tabController.getCurrentTab();
        KWebView webView = tab != null ? tab.getWebView() : null;
        if (webView == null) {
            return;
        }
        int color = BrowserSettings.getInstance().isNightMode() ? Color.DKGRAY : Color.WHITE;
        webView.getInfobarContainer().setBackgroundColor(color);
        webView.getBottomInfobarContainer().setBackgroundColor(color);
    }
}
