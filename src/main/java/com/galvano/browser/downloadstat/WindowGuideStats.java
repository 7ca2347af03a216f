/*
 * Sends a window-guide event with the window type, the action, whether the browser is in incognito
 * mode, and version 1.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;
import com.galvano.browser.model.impl.BrowserSettings;

import java.util.HashMap;

/**
 * 窗口引导统计事件
 */

public class WindowGuideStats {

    public static void logWindowGuide(byte windowType, byte action) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("windowtype", String.valueOf(windowType));
        settings.put("action", String.valueOf(action));
        // window_loc is 2 while incognito mode is on and 1 otherwise, and it is read from settings
        // when the event is sent.
        settings.put("window_loc", String.valueOf(BrowserSettings.getInstance().isIncognitoMode() ? 2 : 1));
        settings.put("version", String.valueOf(1));

        Analytics.report("xpbrowser_window_guide", settings);
    }
}
