/*
 * Sends one bookmarks-window event with the window type, action, window operation, import error
 * text and a fixed version of 1.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class BookmarksWindowStats {

    public static void logBookmarksWindow(byte windowtype, byte action, byte windowOp, String impError) {

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("windowtype", String.valueOf(windowtype));
        settings.put("action", String.valueOf(action));
        settings.put("window_op", String.valueOf(windowOp));
        // String.valueOf on a null impError yields the text "null", not an empty string.
        settings.put("imp_error", String.valueOf(impError));
        settings.put("version", String.valueOf(1));

        Analytics.report("xpbrowser_bookmarks_window", settings);

    }

}
