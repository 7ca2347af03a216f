/*
 * Sends a window event with the window type, the action, the trigger method and a fixed version of
 * 4, each as a decimal string.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class WindowStats {

    public static void logWindow(
            byte windowtype, byte action, byte triggerMethod
    ) {

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("windowtype", Byte.toString(windowtype));
        settings.put("action", Byte.toString(action));
        settings.put("triggermethod", Byte.toString(triggerMethod));
        settings.put("version", "4");

        Analytics.report("xpbrowser_window", settings);

    }
}
