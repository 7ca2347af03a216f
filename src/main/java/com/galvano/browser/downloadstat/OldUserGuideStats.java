/*
 * Sends an old-user guide event for the given action, with a fixed version of 1.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class OldUserGuideStats {

    public static void logOldUserGuide(int action) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", String.valueOf(action));
        settings.put("version", String.valueOf(1));

        Analytics.report("xpbrowser_olduser_guide", settings);

    }

}
