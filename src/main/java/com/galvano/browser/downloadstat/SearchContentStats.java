/*
 * Sends a search-content event with the engine's index, the search text cut to at most 128
 * characters, and version 1.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;
import com.galvano.browser.MainController;

import java.util.HashMap;

public class SearchContentStats {

    public static void logSearchContent(String searchEngine, String content) {

        HashMap<String, String> settings = new HashMap<String, String>();
        int searchEngineId = MainController.getSearchEngineIndex(searchEngine);
        settings.put("engine", String.valueOf(searchEngineId));
        // content must not be null, since length() is called on it. Text longer than 128
        // characters is cut to its first 128.
        if (content.length() <= 128) {
            settings.put("content", content);
        } else {
            settings.put("content", content.substring(0, 128));
        }
        settings.put("version", "1");

        Analytics.report("xpbrowser_search_content", settings);

    }
}
