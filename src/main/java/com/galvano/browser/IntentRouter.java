package com.galvano.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvano.browser.utils.ScreenshotUtil;

/**
 * Tells how the browser was opened: shortcut intents carry ScreenshotUtil.shareAction and the
 * page url as data.
 */
public class IntentRouter {

    public static boolean isFromShortcut(Intent intent) {
        return intent != null && ScreenshotUtil.shareAction.equals(intent.getAction());
    }

    /**
     * A shortcut start, not a return to the task from the recent apps.
     */
    public static boolean isLaunchedFromShortcut(Activity activity, Intent intent) {
        return activity != null && isFromShortcut(intent)
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    /**
     * Whether the intent's url is the page the tab shows.
     */
    public static boolean matchesTab(Intent intent, Tab tab) {
        if (intent == null || tab == null || tab.isHomePage()) {
            return false;
        }
        Uri data = intent.getData();
        return data != null && data.toString().equals(tab.getUrl());
    }
}
