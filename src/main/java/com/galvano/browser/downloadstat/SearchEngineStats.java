/*
 * Sends search engine change events and search engine failure events; engine names are mapped to
 * fixed numeric ids before they are sent.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

/**
 * 搜索引擎选择
 */

public class SearchEngineStats {

    public static void logSearchEngineChange(byte source, byte action, String original, String now) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("source", String.valueOf(source));
        settings.put("action", String.valueOf(action));
        // Both engines go through the same mapping, so a change from the third listed engine to
        // the ninth reports 3 and 9.
        settings.put("original_engine", String.valueOf(engineId(original)));
        settings.put("changed_engine", String.valueOf(engineId(now)));
        Analytics.report("xpbrowser_search_engine", settings);
    }

    /**
     * Matching ignores case, so names differing only in case get the same id. A null or unlisted
     * name gives 0, because equalsIgnoreCase returns false for null. An engine added elsewhere
     * reports 0 until it gets a case here.
     */
    private static int engineId(String engine) {
        if ("Yahoo".equalsIgnoreCase(engine)) {
            return 1;
        }
        if ("Google".equalsIgnoreCase(engine)) {
            return 2;
        }
        if ("Bing".equalsIgnoreCase(engine)) {
            return 3;
        }
        if ("YouTube".equalsIgnoreCase(engine)) {
            return 4;
        }
        if ("DuckDuckGo".equalsIgnoreCase(engine)) {
            return 5;
        }
        if ("Baidu".equalsIgnoreCase(engine)) {
            return 6;
        }
        if ("Amazon".equalsIgnoreCase(engine)) {
            return 7;
        }
        if ("Yandex".equalsIgnoreCase(engine)) {
            return 8;
        }
        if ("Naver".equalsIgnoreCase(engine)) {
            return 9;
        }
        return 0;
    }

    public static void logSearchEngineFailure(byte reason, String info) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("reason", String.valueOf(reason));
        // info is stored as given, so a null info becomes a null map value.
        settings.put("info", info);
        Analytics.report("xpbrowser_search_engine_fail", settings);
    }
}
