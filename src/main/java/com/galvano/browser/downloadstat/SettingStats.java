/*
 * Sends settings events. logSettingCategory sends action 1 with an empty result, and
 * logSettingResult sends action 2 with the given result; both go through logSettingEntry.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class SettingStats {

    public static void logSettingCategory(int categoryId) {
        logSettingEntry(categoryId, 1, "");
    }


    public static void logSettingResult(int categoryId, String result) {
        logSettingEntry(categoryId, 2, result);
    }


    private static void logSettingEntry(int categoryId, int action, String result) {
        HashMap<String, String> settings = new HashMap<String, String>();


        settings.put("categories", String.valueOf(categoryId));
        settings.put("action", String.valueOf(action));
        // A null result is sent as an empty string. Results over 50 characters are cut to their
        // first 50, so a 60-character result keeps characters 0 to 49.
        if (result != null) {
            if (result.length() <= 50) {
                settings.put("result", result);
            } else {
                settings.put("result", result.substring(0, 50));
            }
        } else {
            settings.put("result", "");
        }

        settings.put("version", "1");

        Analytics.report("xpbrowser_setting_new", settings);

    }
}
