package com.dralelix.crash;

import android.content.Context;

import com.dralelix.info.AppInfo;

/**
 * Crash-support front of the UI process: what it is told goes with the crash reports through
 * AppInfo.
 */
public class CrashReporter {
    private static CrashReporter instance;
    private final Context context;

    private CrashReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }

    public void setWebViewVersion(String version) {
        AppInfo.getInstance(context).setWebViewVersion(version);
    }
}
