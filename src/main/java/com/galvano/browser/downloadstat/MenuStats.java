/*
 * Sends menu events with the page kind and a share-app name that callers set beforehand. The
 * share-app name and the source are both cleared after every report, so a value set through
 * setShareApp is attached only to the next event.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;
import com.galvano.browser.MainController;
import com.galvano.browser.screen.BrowserActivity;

import java.util.HashMap;

/**
 * 菜单弹出事件
 */

public class MenuStats {

    private static String shareApp = "";
    /**
     * This field is private and is only ever set to -1 in this class, so action 1 reports isfrom
     * -1.
     */
    private static int fromSource = -1;

    public static void setShareApp(String shareApp) {
        MenuStats.shareApp = shareApp;
    }

    public static void logMenuAction(int action) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", String.valueOf(action));
        settings.put("page", String.valueOf(isHomePage() ? 1 : 2));
        settings.put("version", String.valueOf(3));
        settings.put("share_app", shareApp);
        // The isfrom value is taken from fromSource only for action 1; every other action sends 0.
        settings.put("isfrom", String.valueOf((1 == action) ? fromSource : 0));

        Analytics.report("xpbrowser_menu", settings);
        shareApp = "";
        fromSource = -1;
    }

    /**
     * A missing activity or a missing controller counts as the home page, so page 1 is reported in
     * that case.
     */
    private static boolean isHomePage() {
        BrowserActivity instance = BrowserActivity.getInstance();
        if (instance == null) {
            return true;
        }

        MainController controller = instance.getMainController();
        if (controller == null) {
            return true;
        }

        return controller.isHomePage();
    }
}
