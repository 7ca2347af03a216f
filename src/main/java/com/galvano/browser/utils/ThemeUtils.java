package com.galvano.browser.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public class ThemeUtils {

    /**
     * True unless the system runs in night (dark) mode.
     */
    public static boolean isLightTheme() {
        int night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night != Configuration.UI_MODE_NIGHT_YES;
    }
}
