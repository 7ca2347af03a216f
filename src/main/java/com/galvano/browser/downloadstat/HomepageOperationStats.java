/*
 * Sends home page operation events. Action 1 carries the externally set page content, and every
 * event carries a pending types value that is cleared after each report that completes.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class HomepageOperationStats {

    //这个值外界赋值
    static String pageContent = "";
    private static byte pendingTypes = 0;

    public static void logAction(byte action) {
        logActionWithSource(action, (byte) 0);
    }

    public static void logActionWithSource(byte action, byte source) {
        // Any exception from building or reporting the event is swallowed, so a logging failure
        // never reaches the caller.
        try {

            HashMap<String, String> settings = new HashMap<String, String>();
            settings.put("action", String.valueOf(action));
            settings.put("source", String.valueOf(source));
            settings.put("contentdisplay", (action == 1) ? getPageContent() : "0");
            settings.put("types", String.valueOf(pendingTypes));
            settings.put("version", String.valueOf(1));

            Analytics.report("xpbrowser_homepage_operation", settings, false);
            // The reset runs only after report returns; if anything throws first, pendingTypes
            // keeps its value for the next call.
            pendingTypes = 0;
        } catch (Exception e) {
        }
    }

    private static String getPageContent() {
        return pageContent;
    }

    public static void resetPageContent() {
        pageContent = "";
        getPageContent();
    }
}
