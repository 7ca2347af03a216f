package com.galvano.browser.home;

import android.content.Context;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.home.cache.BitmapCache;
import com.galvano.browser.home.cache.ObjectCache;

/**
 * Forgets what the home page kept of the browsing: cached home data and images, and the saved
 * home screenshot.
 */
public class HomeResetHelper {

    public static void reset() {
        ObjectCache.getInstance().clear();
        BitmapCache.getInstance().remove(HomeManager.RequestType.HOME_DATA.name());
        HomeScreenShotLoadManager.getInstance().reset();
        Context context = BrowserApp.getAppContext();
        if (context != null) {
            context.deleteFile(HomeScreenShotLoadManager.HOME_SCREENSHOT_FILE_NAME);
        }
    }
}
