/*
 * Sends one downloading-window event with the window type, the action and the trigger method, each
 * as a decimal string and with no version key.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class DownloadingWindowStats {

    public static void logDownloadingWindow(int windowtype, int action, int triggerMethod) {

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("windowtype", Integer.toString(windowtype));
        settings.put("action", Integer.toString(action));
        settings.put("triggermethod", Integer.toString(triggerMethod));

        Analytics.report("xpdownloader_downloading_window", settings);

    }

}
