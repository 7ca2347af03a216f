package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

/**
 * Address-bar events: what the back key closed. The code is sent as the action.
 */
public class StatsEventF {

    public static int addressPopupHidden = 1;
    public static int downloadLayoutHidden = 2;

    public static void log(int event) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", String.valueOf(event));
        Analytics.report("xpbrowser_address_bar", settings);
    }
}
