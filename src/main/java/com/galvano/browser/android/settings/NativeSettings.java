package com.galvano.browser.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings that both the browser process and the download service process read, kept in one
 * multi-process preferences file: the browser flag and the download path (the "system string").
 */
public class NativeSettings {
    private static final String PREF_NAME = "native_settings";
    private static final String KEY_BROWSER_FLAG = "browser_flag";
    private static final String KEY_SYSTEM_STRING = "system_string_value";

    private static NativeSettings instance;

    private final Context context;

    private NativeSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized NativeSettings getInstance(Context context) {
        if (instance == null) {
            instance = new NativeSettings(context);
        }
        return instance;
    }

    /**
     * Reopened on every call with MODE_MULTI_PROCESS, so a value written by the other process is
     * seen.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * The browser is active while its flag is on; on, as in the factory defaults, until set.
     */
    public boolean isEnabled() {
        return isBrowserFlag();
    }

    public boolean isBrowserFlag() {
        return prefs().getBoolean(KEY_BROWSER_FLAG, true);
    }

    public void setBrowserFlag(boolean enabled) {
        prefs().edit().putBoolean(KEY_BROWSER_FLAG, enabled).commit();
    }

    public boolean hasBrowserFlag() {
        return prefs().contains(KEY_BROWSER_FLAG);
    }

    public void setBrowserFlagAvailable(boolean enabled) {
        setBrowserFlag(enabled);
    }

    public String getSystemStringValue() {
        return prefs().getString(KEY_SYSTEM_STRING, "");
    }

    public void setSystemStringValue(String value) {
        prefs().edit().putString(KEY_SYSTEM_STRING, value).commit();
    }
}
