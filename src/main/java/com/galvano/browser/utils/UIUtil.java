/*
 * Provides one lazily created main-thread Handler, helpers that run work on the UI thread, and a
 * dp-to-pixel conversion.
 */
package com.galvano.browser.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UIUtil {
    private static Handler mainHandler;

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void postToUiThread(Runnable runnable) {
        // Always queued, even when called on the UI thread, so the runnable runs after the current
        // message finishes.
        getMainHandler().post(runnable);
    }

    /**
     * Runs at once on the UI thread, otherwise posts there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            postToUiThread(runnable);
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, plus 0.5 gives 28px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        // Same result as dpToPx.
        return dpToPx(context, dp);
    }
}
