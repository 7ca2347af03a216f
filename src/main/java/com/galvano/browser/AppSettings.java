package com.galvano.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote settings. The cloud config keeps them in the shared preferences "app_settings" (from any
 * process); the getters read the copy taken by the last refresh(), or their defaults.
 */
public class AppSettings {
    private static final String PREFS_NAME = "app_settings";
    private static AppSettings instance;

    private SharedPreferences prefs;
    private Map<String, ?> values = new HashMap<String, Object>();

    private AppSettings() {
        sync();
        refresh();
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Writes still pending in this process reach the file, where other processes read them.
     */
    public void flushPending() {
        prefs.edit().commit();
    }

    /**
     * Reloads the store from its file, which the other processes may have changed (through the
     * application of the moment).
     */
    @SuppressWarnings("deprecation")
    public void sync() {
        prefs = KApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * The getters take the stored values from now on.
     */
    public void refresh() {
        values = new HashMap<String, Object>(prefs.getAll());
    }

    private boolean getBoolean(String key, boolean def) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    private int getInt(String key, int def) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : def;
    }

    private String getString(String key, String def) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : def;
    }

    public boolean isAdBlockAvailable() {
        return getBoolean("adblock_available", true);
    }

    public boolean isXpDownloaderPromoted() {
        return getBoolean("xp_downloader_promoted", false);
    }

    public static boolean shouldReportUrls() {
        return getInstance().getBoolean("report_urls", false);
    }

    public static boolean isRemoteFeatureEnabled() {
        return getInstance().getBoolean("remote_feature_enabled", false);
    }

    public static int getRemoteIntervalHours() {
        return getInstance().getInt("remote_interval_hours", 24);
    }

    public static int getRemoteMaxCount() {
        return getInstance().getInt("remote_max_count", 1);
    }

    public static int getRemoteDelaySeconds() {
        return getInstance().getInt("remote_delay_seconds", 0);
    }

    public static int getRemoteThreshold() {
        return getInstance().getInt("remote_threshold", 0);
    }

    public static boolean isBigGridMode() {
        return getInstance().getBoolean("big_grid_mode", false);
    }

    public boolean isPromotionEnabled() {
        return getBoolean("promotion_enabled", false);
    }

    public String getPromotionPackage() {
        return getString("promotion_package", "");
    }

    public String getPromotionUrl() {
        return getString("promotion_url", "");
    }

    public String getPromotionTitle() {
        return getString("promotion_title", "");
    }

    public int getPromotionVersion() {
        return getInt("promotion_version", 0);
    }

    public String getPromotionImageUrl() {
        return getString("promotion_image_url", "");
    }

    public String getPromotionColor() {
        return getString("promotion_color", "");
    }
}
