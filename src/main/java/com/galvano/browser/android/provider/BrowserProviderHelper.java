package com.galvano.browser.android.provider;

import android.content.ContentResolver;

import com.galvano.browser.model.impl.BrowserSettings;

/**
 * Clearing helpers for the browsing data kept through BrowserProvider.
 */
public class BrowserProviderHelper {

    public static void clearHistoryAndBookmarks(ContentResolver cr) {
        cr.delete(BrowserProvider.HISTORY_URI, null, null);
        cr.delete(BrowserProvider.BOOKMARKS_URI, null, null);
    }

    /**
     * Forgets the launcher shortcuts the browser recorded as added.
     */
    public static void clearShortcuts(ContentResolver cr) {
        BrowserSettings.getInstance().removeKey("add_shortcut_flag");
    }
}
