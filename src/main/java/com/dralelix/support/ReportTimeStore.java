/*
 * Stores the time of the last batch report as a long in SharedPreferences under one fixed key.
 * setPreferences must be called first. Until then, reads return the default 0 and writes return
 * false without storing anything.
 */
package com.dralelix.support;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

@SuppressLint("CommitPrefEdits")
public class ReportTimeStore {
    private SharedPreferences prefs = null;

    public ReportTimeStore() {
        super();
    }

    public boolean setPreferences(SharedPreferences pref){
        prefs = pref;
        return true;
    }

    public long getLastBatchReportTime() {
        return getLong("last_batch_report_time", 0);
    }

    public boolean setLastBatchReportTime(long time) {
        return putLong("last_batch_report_time", time);
    }

    private long getLong(final String key, final long defaultValue) {
        if (prefs != null) {
            return prefs.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    private boolean putLong(final String key, final long value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            // On API 9 and up, apply writes in the background, so the true returned below means
            // the edit was queued, not that it has reached disk.
            EditorCompat.commitEditor(editor);
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static class EditorCompat {
        private static boolean debugEnabled = false;

        public EditorCompat() {
        }

        public static void commitEditor(SharedPreferences.Editor editor) {
            if (debugEnabled) {
                Log.d("show", "SDK_INT  = " + Build.VERSION.SDK_INT);
            }
            // apply exists only from API level 9. Older devices fall back to the synchronous
            // commit.
            if (Build.VERSION.SDK_INT >= 9) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }
}
