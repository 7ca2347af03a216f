/*
 * Sends search events and remembers the last isfrom value, so later searches that pass no source
 * reuse it.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

/**
 * 搜索事件统计
 */

public class SearchStats {

    /**
     * Set by logSearchFrom and read by logSearch; it starts at 0, so a logSearch before any
     * logSearchFrom reports isfrom 0.
     */
    private static byte searchFrom = 0;

    public static void logSearchFrom(byte action, byte isfrom) {
        searchFrom = isfrom;
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", String.valueOf(action));
        settings.put("isfrom", String.valueOf(isfrom));
        settings.put("version", String.valueOf(3));
        Analytics.report("xpbrowser_search", settings);
    }

    public static void logSearch(byte action) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", String.valueOf(action));
        settings.put("isfrom", String.valueOf(searchFrom));
        settings.put("version", String.valueOf(3));
        Analytics.report("xpbrowser_search", settings);
    }
}
