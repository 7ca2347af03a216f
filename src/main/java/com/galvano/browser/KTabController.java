/*
 * Keeps the ordered tab list and the current tab, and passes tab events to three kinds of
 * listener. A single Delegate hears about the creation, removal, selection and updates of any tab.
 * A single action listener attaches web views and hears the tab count. A list of state listeners
 * hears only about the current tab. Tabs report back through notifyTabStateChanged and
 * notifyProgressChanged. A new tab goes through registerTab before addTab, because registering is
 * skipped for a tab already in the list. The tabStateChanged flag marks any change to the list or
 * the selection until resetTabStateChanged clears it.
 */
package com.galvano.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;

import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.tabswitch.TabSwitchHelper;
import com.galvano.browser.view.impl.FullScreenTool;
import com.galvano.browser.webdata.TabsSnapshot;

import java.util.ArrayList;

/**
 * The list of open tabs and the current one. Only the current tab's web view is attached to the
 * web view holder: making another tab current detaches the previous one.
 */
public class KTabController {

    /**
     * Told about tabs being created, removed, selected and changed.
     */
    public interface Delegate {
        void onTabCreated(Tab tab);

        void onTabRemoved(Tab tab);

        void onTabSelected(Tab tab);

        void onTabUpdated(Tab tab);
    }

    /**
     * The browser side of a tab's actions: where its web view goes and what back, forward and
     * home do.
     */
    public interface IKTabActionListener {
        ViewGroup getWebViewHolder();

        Context getContext();

        Bitmap getHomeSnapshot();

        void attachTab(Tab tab);

        void addWebView(KWebView webView);

        void onTabCountChanged(int count);

        void onTabGoBack(Tab tab);

        void onTabGoForward(Tab tab);

        void onTabGoHome(Tab tab);

        MainController getController();
    }

    /**
     * Told when the current tab's url, title or state changes and when another tab becomes current.
     */
    public interface IKTabStateChangedListener {
        void onTabStateChanged(String name, String field);

        void onProgressChanged(int newProgress);

        void onFavIconChanged(Bitmap icon);

        /**
         * The position is getCurrentIndex at the moment of the switch, so it is -1 when the new
         * current tab is null or not in the list.
         */
        void onTabSwitched(int position);
    }

    /**
     * What to open: the request and the flags of MainController.loadUrl. The sign bit asks for a
     * new tab, 0x20000000 opens it behind the current tab and 0x10000000 marks a request of
     * another app.
     */
    public static class OpenParams {
        /**
         * Integer.MIN_VALUE is 0x80000000, the sign bit alone. With flags FLAG_NEW_TAB |
         * FLAG_BACKGROUND, both isNewTab and isBackground are true, and isFromApp is false because
         * bit 0x10000000 is clear.
         */
        public static final int FLAG_NEW_TAB = Integer.MIN_VALUE;
        public static final int FLAG_BACKGROUND = 0x20000000;
        public static final int FLAG_FROM_APP = 0x10000000;

        private LoadRequest request;
        private int flags;
        private Tab tab;

        public OpenParams() {
        }

        public OpenParams setRequest(LoadRequest request) {
            this.request = request;
            return this;
        }

        public OpenParams setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public LoadRequest getRequest() {
            return request;
        }

        public Tab getTab() {
            return tab;
        }

        public void setTab(Tab tab) {
            this.tab = tab;
        }

        public boolean hasUrl() {
            return request != null && request.getUrl() != null && request.getUrl().length() > 0;
        }

        /**
         * True when all the bits of the flag are set.
         */
        public boolean hasFlag(int flag) {
            // Example: flags 0xA0000000 and flag 0x20000000 give 0x20000000, so the result is
            // true; a flag of 0 always gives true.
            return (flags & flag) == flag;
        }

        public boolean isBackground() {
            return hasFlag(FLAG_BACKGROUND);
        }

        public boolean isNewTab() {
            return hasFlag(FLAG_NEW_TAB);
        }

        public boolean isFromApp() {
            return hasFlag(FLAG_FROM_APP);
        }

        /**
         * The package of the app that sent the request, if any.
         */
        public String getAppId() {
            return null;
        }
    }

    private final MainController controller;
    /**
     * Tabs are kept in display order, and a tab appears at most once because addTab checks
     * contains before adding.
     */
    private final ArrayList<Tab> tabs = new ArrayList<Tab>();
    private Tab currentTab;
    private Delegate delegate;
    private IKTabActionListener actionListener;
    private final ArrayList<IKTabStateChangedListener> stateListeners = new ArrayList<IKTabStateChangedListener>();
    /**
     * Dirty flag set by every list, selection or tab state change; only resetTabStateChanged
     * clears it, so it stays true until a caller has dealt with the change.
     */
    private boolean tabStateChanged;

    public KTabController(MainController controller) {
        this.controller = controller;
    }

    MainController getController() {
        return controller;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setTabActionListener(IKTabActionListener listener) {
        actionListener = listener;
    }

    IKTabActionListener getActionListener() {
        return actionListener;
    }

    public void setFullScreenTool(FullScreenTool tool) {
        // The tool hears state changes as an IKTabStateChangedListener; setting a second tool adds
        // it beside the first instead of replacing it.
        addStateListener(tool);
    }

    public void addStateListener(IKTabStateChangedListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per event.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(IKTabStateChangedListener listener) {
        stateListeners.remove(listener);
    }

    void notifyTabStateChanged(Tab tab, String name, String field) {
        // The flag and the delegate see changes of every tab, background tabs included.
        tabStateChanged = true;
        if (delegate != null) {
            delegate.onTabUpdated(tab);
        }
        if (tab != currentTab) {
            return;
        }
        // Loops over a copy, so a listener may add or remove listeners during the callback without
        // a ConcurrentModificationException.
        for (IKTabStateChangedListener listener : new ArrayList<IKTabStateChangedListener>(stateListeners)) {
            listener.onTabStateChanged(name, field);
        }
    }

    void notifyProgressChanged(Tab tab, int progress) {
        // Progress of background tabs is dropped; only the current tab's progress reaches the
        // listeners.
        if (tab != currentTab) {
            return;
        }
        for (IKTabStateChangedListener listener : new ArrayList<IKTabStateChangedListener>(stateListeners)) {
            listener.onProgressChanged(progress);
        }
    }

    public Tab getCurrentTab() {
        return currentTab;
    }

    public Tab currentTab() {
        return currentTab;
    }

    public int getCurrentIndex() {
        return tabs.indexOf(currentTab);
    }

    public void setCurrentIndex(int index) {
        // An index outside 0..count-1 makes getTab return null, so afterwards no tab is current.
        setCurrentTab(getTab(index));
    }

    public void setCurrentTab(Tab tab) {
        // currentTab changes before the detach and attach calls, so code they reach already sees
        // the new tab as current and getCurrentIndex reports its position.
        Tab old = currentTab;
        currentTab = tab;
        // Selecting the tab that is already current does nothing.
        if (old != null && old != tab) {
            controller.detachTab(old);
        }
        // A null tab only detaches the old one; nothing is attached.
        if (tab != null && old != tab && actionListener != null) {
            actionListener.attachTab(tab);
        }
        // With a null tab, the delegate gets onTabSelected(null) and the listeners get -1.
        if (old != tab) {
            tabStateChanged = true;
            if (delegate != null) {
                delegate.onTabSelected(tab);
            }
            for (IKTabStateChangedListener listener : new ArrayList<IKTabStateChangedListener>(stateListeners)) {
                listener.onTabSwitched(getCurrentIndex());
            }
        }
    }

    public Tab getTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return null;
        }
        return tabs.get(index);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int indexOf(Tab tab) {
        return tabs.indexOf(tab);
    }

    public int getClosableTabCount() {
        // Preserved tabs are not counted: with tabs A (preserved), B and C, the result is 2.
        int count = 0;
        for (Tab tab : tabs) {
            if (!tab.isPreserved()) {
                count++;
            }
        }
        return count;
    }

    public KWebView getCurrentWebView() {
        return currentTab == null ? null : currentTab.getWebView();
    }

    /**
     * The web view in front: the current tab's.
     */
    public KWebView getFrontWebView() {
        return getCurrentWebView();
    }

    public Tab createTab(boolean preserved) {
        // Incognito follows the global mode of TabSwitchHelper. The new tab has no opener and no
        // app, and it is not added to the list.
        return createTab(preserved, null, null, TabSwitchHelper.isIncognitoMode());
    }

    public Tab createTab(boolean preserved, String appId, Bundle state, boolean incognito) {
        Tab tab = new Tab(this, null, preserved, appId, incognito);
        if (state != null) {
            tab.getWebView().restoreState(state);
        }
        return tab;
    }

    public Tab createTab(Tab opener, boolean preserved, String appId, String url, boolean incognito) {
        return new Tab(this, opener, preserved, appId, incognito);
    }

    /**
     * Adds a new home tab to the list.
     */
    public void prepareTab(Tab tab) {
        // registerTab must come first, because once addTab has put the tab in the list,
        // registerTab's contains check would skip the delegate. The tab goes after the current one
        // and is not selected.
        registerTab(tab);
        addTab(tab, false, false);
    }

    /**
     * Makes the tab known to the delegate once.
     */
    public void registerTab(Tab tab) {
        if (tab != null && !tabs.contains(tab) && delegate != null) {
            delegate.onTabCreated(tab);
        }
    }

    /**
     * Adds the tab after the current one (or at the end); select makes it current.
     */
    public void addTab(Tab tab, boolean select, boolean atEnd) {
        if (tab == null) {
            return;
        }
        if (!tabs.contains(tab)) {
            // Example: tabs A, B, C with B current (index 1) put the new tab at index 2, giving A,
            // B, new, C. With no current tab (index -1), or with atEnd, the tab goes last.
            int current = getCurrentIndex();
            if (atEnd || current < 0) {
                tabs.add(tab);
            } else {
                tabs.add(current + 1, tab);
            }
            // A tab already in the list is not moved or counted again, but select still makes it
            // current.
            tabStateChanged = true;
            if (actionListener != null) {
                actionListener.onTabCountChanged(tabs.size());
            }
        }
        if (select) {
            setCurrentTab(tab);
        }
    }

    public void removeTab(Tab tab) {
        // A null tab, or one not in the list, is ignored, so a second removal does nothing.
        if (tab == null || !tabs.remove(tab)) {
            return;
        }
        controller.detachTab(tab);
        if (tab == currentTab) {
            // No other tab is made current here; the current tab stays null until a caller selects
            // one.
            currentTab = null;
        }
        tab.release(false, 0);
        tabStateChanged = true;
        if (delegate != null) {
            delegate.onTabRemoved(tab);
        }
        if (actionListener != null) {
            actionListener.onTabCountChanged(tabs.size());
        }
    }

    /**
     * Drops the caches of the tabs in the background.
     */
    public void freeMemory() {
        for (Tab tab : tabs) {
            // The current tab's cache is kept, so the page in front is not affected.
            if (tab != currentTab && tab.getWebView() != null) {
                tab.getWebView().clearCache();
            }
        }
    }

    public void destroy() {
        // Every tab is released without delegate or count calls, and the state listeners are
        // dropped.
        for (Tab tab : tabs) {
            tab.release(false, 0);
        }
        tabs.clear();
        currentTab = null;
        stateListeners.clear();
    }

    public boolean isTabStateChanged() {
        return tabStateChanged;
    }

    public void resetTabStateChanged() {
        tabStateChanged = false;
    }

    /**
     * Writes the urls of the web tabs and the current index.
     */
    public void saveToSnapshot(TabsSnapshot snapshot) {
        // Home-page and incognito tabs are not written, and the saved index counts only written
        // tabs. Example: for tabs home, A, incognito, B with B current, the snapshot holds A and B
        // with index 1. When the current tab is not written, this method sets no index.
        for (Tab tab : tabs) {
            if (!tab.isHomePage() && !tab.isIncognito()) {
                snapshot.addTab(tab.getUrl(), tab.getTitle());
                if (tab == currentTab) {
                    snapshot.setCurrentIndex(snapshot.getTabCount() - 1);
                }
            }
        }
    }

    /**
     * Opens a tab for each saved url and makes the saved current one current.
     */
    public boolean restoreFromSnapshot(TabsSnapshot snapshot) {
        if (snapshot == null || snapshot.getTabCount() == 0) {
            return false;
        }
        Tab selected = null;
        for (int i = 0; i < snapshot.getTabCount(); i++) {
            // Each restored tab is non-incognito, unpreserved and has no app, and it is appended
            // in saved order.
            Tab tab = createTab(false, null, null, false);
            registerTab(tab);
            addTab(tab, false, true);
            // allowEmpty is false, so an empty saved url loads nothing and that tab stays on its
            // home page.
            tab.load(new LoadRequest(snapshot.getUrl(i)), true, false, false, false);
            // The first tab is the fallback, and the tab at the saved index replaces it. Example:
            // three urls with index 1 select the second tab; index -1 or 5 selects the first.
            if (i == snapshot.getCurrentIndex() || selected == null) {
                selected = tab;
            }
        }
        setCurrentTab(selected);
        return true;
    }
}
