/*
 * Sends a five-stars guide event with the window type, the action and a fixed version.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class FiveStarsGuideStats {
    /**
     * Sent as the version field of every event from this class, so changing it changes what
     * receivers see for all of them.
     */
    private final static int VERSION = 2;

    public static void logFiveStarsGuide(int windowtype, int action) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("windowtype", Integer.toString(windowtype));
        settings.put("action", Integer.toString(action));
        settings.put("version", Integer.toString(VERSION));
        Analytics.report("xpbrowser_fivestars_guide", settings);
    }
}
