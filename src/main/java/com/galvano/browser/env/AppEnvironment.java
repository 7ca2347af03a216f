package com.galvano.browser.env;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galvano.browser.KApplication;

/**
 * The app's own run state, kept in preferences: first launch, the saved tab session and how the
 * last run ended.
 */
public class AppEnvironment {
    private static final String PREF_NAME = "app_environment";
    private static final String KEY_LAUNCHED = "launched";
    private static final String KEY_INITIAL_REPORTED = "initial_reported";
    private static final String KEY_SAVED_TAB_COUNT = "saved_tab_count";
    private static final String KEY_STATE_SAVED_TIME = "state_saved_time";
    private static final String KEY_SAVE_FROM_FLAG = "save_from_flag";
    private static final String KEY_RESTORE_COUNT = "restore_count";
    private static final String KEY_EXIT_TIME = "exit_time";

    /** Whether the info bar was shown in this run. */
    public static boolean infoBarShown = false;

    private static SharedPreferences prefs;

    public static synchronized void init(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean isReady() {
        return prefs != null;
    }

    private static SharedPreferences prefs() {
        if (prefs == null) {
            init(KApplication.getInstance());
        }
        return prefs;
    }

    public static boolean isFirstLaunch() {
        return !prefs().getBoolean(KEY_LAUNCHED, false);
    }

    public static void setLaunched(boolean launched) {
        prefs().edit().putBoolean(KEY_LAUNCHED, launched).apply();
    }

    /**
     * The home data is fetched at once on the first launch and later on the delayed path.
     */
    public static boolean shouldUpdateNow() {
        return isFirstLaunch();
    }

    public static boolean needsInitialReport() {
        return !prefs().getBoolean(KEY_INITIAL_REPORTED, false);
    }

    public static void setInitialReported() {
        prefs().edit().putBoolean(KEY_INITIAL_REPORTED, true).apply();
    }

    public static int getSavedTabCount() {
        return prefs().getInt(KEY_SAVED_TAB_COUNT, 0);
    }

    public static void setSavedTabCount(int count) {
        prefs().edit().putInt(KEY_SAVED_TAB_COUNT, count).apply();
    }

    public static boolean hasSavedSession() {
        return getSavedTabCount() > 0;
    }

    public static long getStateSavedTime() {
        return prefs().getLong(KEY_STATE_SAVED_TIME, 0L);
    }

    public static void setStateSavedTime(long time) {
        prefs().edit().putLong(KEY_STATE_SAVED_TIME, time).apply();
    }

    /**
     * Where the session was saved from (the screen the browser was on).
     */
    public static int getSaveFromFlag() {
        return prefs().getInt(KEY_SAVE_FROM_FLAG, 0);
    }

    public static void setSaveFromFlag(int flag) {
        prefs().edit().putInt(KEY_SAVE_FROM_FLAG, flag).apply();
    }

    public static int getRestoreCount() {
        return prefs().getInt(KEY_RESTORE_COUNT, 0);
    }

    public static void setRestoreCount(int count) {
        prefs().edit().putInt(KEY_RESTORE_COUNT, count).apply();
    }

    /**
     * Records how the browser exits: the code is the screen flag the session is saved with (0 for
     * none), and the exit time is stamped with it.
     */
    public static void setExitCode(int code) {
        prefs().edit().putInt(KEY_SAVE_FROM_FLAG, code).putLong(KEY_EXIT_TIME, System.currentTimeMillis()).apply();
    }

    public static long getLastExitTime() {
        return prefs().getLong(KEY_EXIT_TIME, 0L);
    }

    public static boolean hasLastSession() {
        return hasSavedSession();
    }

    public static long getLastSessionTime() {
        return getStateSavedTime();
    }

    public static int getLastScreenType() {
        return getSaveFromFlag();
    }

    public static boolean isInMultiWindow() {
        KApplication app = KApplication.getInstance();
        Activity activity = app == null ? null : app.getTopActivity();
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }
}
