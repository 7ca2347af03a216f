package com.galvano.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.browser.KApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the daily report run once per calendar day.
 */
public class ReportScheduler {
    private static ReportScheduler instance;

    public static synchronized ReportScheduler getInstance() {
        if (instance == null) {
            instance = new ReportScheduler();
        }
        return instance;
    }

    /**
     * True the first time it is asked on a day; the day is stored at once.
     */
    public synchronized boolean shouldRun() {
        SharedPreferences prefs = KApplication.getInstance().getSharedPreferences("report_scheduler", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(prefs.getString("last_run_day", ""))) {
            return false;
        }
        prefs.edit().putString("last_run_day", today).apply();
        return true;
    }
}
