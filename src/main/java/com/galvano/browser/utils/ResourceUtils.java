/*
 * Looks up a string resource through the application instance, so callers need no Context.
 */
package com.galvano.browser.utils;

import com.galvano.browser.KApplication;

public class ResourceUtils {

    public static String getString(int resId) {
        return KApplication.getInstance().getString(resId);
    }
}
