/*
 * Sends a download notification-bar event for the given action, with the notification and types
 * fields both fixed at 1.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class DownloadNotificationStats {

    public static void logDownloadNotification(int action) {

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", Integer.toString(action));
        settings.put("notification", Integer.toString(1));
        settings.put("types", Integer.toString(1));

        Analytics.report("xpdownloader_notification_bar", settings);

    }
}
