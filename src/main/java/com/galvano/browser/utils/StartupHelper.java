package com.galvano.browser.utils;

import android.content.Context;
import android.os.SystemClock;

import com.galvano.browser.KApplication;

public class StartupHelper {

    /**
     * Stamps the start of the main process in KApplication.startTimeCounter (elapsed realtime).
     */
    public static void init(Context context) {
        KApplication.startTimeCounter = SystemClock.elapsedRealtime();
    }
}
