/*
 * The colors are applied to one window when asked, reading night mode from BrowserSettings on each
 * call, so apply must run again after that setting changes. Below Android M it does nothing.
 */
package com.galvano.browser.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.galvano.browser.model.impl.BrowserSettings;

/**
 * Paints the status bar: black in night mode, white with dark icons otherwise.
 */
public class StatusBarUtil {
    private static StatusBarUtil instance;

    public static synchronized StatusBarUtil getInstance() {
        if (instance == null) {
            instance = new StatusBarUtil();
        }
        return instance;
    }

    public void apply(Window window) {
        // Dark status bar icons need API 23, so older versions keep the system default bar.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        boolean dark = BrowserSettings.getInstance().isNightMode();
        // The bar color only shows with the translucent flag cleared and the window drawing system
        // bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(dark ? Color.BLACK : Color.WHITE);
        // Starts from the current flags so other system UI flags are kept; only the
        // light-status-bar bit is toggled.
        int flags = window.getDecorView().getSystemUiVisibility();
        if (dark) {
            flags &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
