/*
 * Keeps the values in one private SharedPreferences file, "prefs_helper", behind a lazily created
 * process-wide instance. Each getter reads a fixed key with a default for the unset case. Each
 * setter writes with apply, so later reads see the new value at once while the disk write happens
 * in the background.
 */
package com.galvano.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small app preferences that are not browser settings: the first-launch marks, the quit
 * confirmation, the update check, the promotion shown and the remote feature config.
 */
public class PrefsHelper {
    private static final String PREF_NAME = "prefs_helper";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PrefsHelper instance;

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        // The application context is held instead of the caller's, so the singleton does not keep
        // a screen alive; the given context is used only when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at the same time cannot create two instances. The
     * context passed on later calls is ignored.
     */
    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public static PrefsHelper getSettings(Context context) {
        return getInstance(context);
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until clearFirstLaunch
        // stores false.
        return prefs.getBoolean("first_launch", true);
    }

    public void clearFirstLaunch() {
        prefs.edit().putBoolean("first_launch", false).apply();
    }

    /**
     * Only written here; nothing in this class reads first_launch_pending.
     */
    public void setFirstLaunchPending(boolean pending) {
        prefs.edit().putBoolean("first_launch_pending", pending).apply();
    }

    public boolean isQuitConfirmDisabled() {
        return prefs.getBoolean("quit_confirm_disabled", false);
    }

    public void setQuitConfirmDisabled(boolean disabled) {
        prefs.edit().putBoolean("quit_confirm_disabled", disabled).apply();
    }

    public boolean hasCheckedUpdate() {
        return prefs.getBoolean("update_checked", false);
    }

    public void markUpdateChecked() {
        prefs.edit().putBoolean("update_checked", true).apply();
    }

    /**
     * The promotion version last shown on the home page; -1 when none was.
     */
    public int getShownVersion() {
        return prefs.getInt("promotion_shown_version", -1);
    }

    public void setShownVersion(int version) {
        prefs.edit().putInt("promotion_shown_version", version).apply();
    }

    /**
     * The remote feature values are only written in this class, which has no getters for them.
     */
    public void setRemoteFeatureEnabled(boolean enabled) {
        prefs.edit().putBoolean("remote_feature_enabled", enabled).apply();
    }

    public void setRemoteIntervalHours(int hours) {
        prefs.edit().putInt("remote_interval_hours", hours).apply();
    }

    public void setRemoteMaxCount(int count) {
        prefs.edit().putInt("remote_max_count", count).apply();
    }

    public void setRemoteDelaySeconds(int seconds) {
        prefs.edit().putInt("remote_delay_seconds", seconds).apply();
    }

    public void setRemoteThreshold(int threshold) {
        prefs.edit().putInt("remote_threshold", threshold).apply();
    }
}
