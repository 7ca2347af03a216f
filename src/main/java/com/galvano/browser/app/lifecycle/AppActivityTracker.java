package com.galvano.browser.app.lifecycle;

import android.content.Context;

import com.galvano.browser.KApplication;

/**
 * Remembers when the browser was last brought to the front.
 */
public class AppActivityTracker {
    private static AppActivityTracker instance;

    public static synchronized AppActivityTracker getInstance() {
        if (instance == null) {
            instance = new AppActivityTracker();
        }
        return instance;
    }

    public void onResume() {
        KApplication app = KApplication.getInstance();
        if (app != null) {
            app.getSharedPreferences("app_activity", Context.MODE_PRIVATE).edit()
                    .putLong("last_resume_time", System.currentTimeMillis()).apply();
        }
    }
}
