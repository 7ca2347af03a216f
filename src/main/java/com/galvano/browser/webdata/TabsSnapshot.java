package com.galvano.browser.webdata;

import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.model.impl.BrowserSettings;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The open web tabs, url and title each, and which one was current: written to the disk cache
 * under "disk_cache_for_tabs" and read back on the next start.
 */
public class TabsSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> urls = new ArrayList<String>();
    private final ArrayList<String> titles = new ArrayList<String>();
    private int currentIndex;

    /**
     * Tabs are snapshot only while restoring them is turned on.
     */
    public static boolean isEnabled() {
        return BrowserSettings.getInstance().isRestoreTabOnStart();
    }

    /**
     * A saved snapshot counts only while its tab count is recorded; a restore clears it.
     */
    public static boolean isValid() {
        return AppEnvironment.getSavedTabCount() > 0;
    }

    public void addTab(String url, String title) {
        urls.add(url);
        titles.add(title);
    }

    public int getTabCount() {
        return urls.size();
    }

    public String getUrl(int index) {
        return urls.get(index);
    }

    public String getTitle(int index) {
        return titles.get(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
