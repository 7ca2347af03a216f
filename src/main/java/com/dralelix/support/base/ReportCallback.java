package com.dralelix.support.base;

import android.content.Context;
import android.util.Log;

/**
 * Logs the result of each report; in debug mode successes too, otherwise failures only.
 */
public class ReportCallback {
    private boolean debug;
    private Context context;

    public void init(boolean debug, Context context) {
        this.debug = debug;
        this.context = context;
    }

    public void onReportResult(boolean ok, String event, String msg) {
        if (!ok) {
            Log.w("KSupportReport", "report failed: " + event + " " + msg);
        } else if (debug) {
            Log.d("KSupportReport", "reported: " + event + " " + msg);
        }
    }
}
