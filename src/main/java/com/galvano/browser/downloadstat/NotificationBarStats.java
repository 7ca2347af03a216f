/*
 * Sends notification-bar events. logNotificationAction is a shortcut that fixes both notification
 * and types at 1.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

/**
 * 通知栏统计事件
 */

public class NotificationBarStats {

    /**
     * The three values are sent unchanged as decimal strings, with no version key.
     */
    public static void logNotificationBar(int notification, int types, int action) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("notification", String.valueOf(notification));
        settings.put("types", String.valueOf(types));
        settings.put("action", String.valueOf(action));

        Analytics.report("xpbrowser_notification_bar", settings);
    }

    public static void logNotificationAction(int action) {
        logNotificationBar(1, 1, action);
    }
}
