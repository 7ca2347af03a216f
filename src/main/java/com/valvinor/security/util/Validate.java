/*
 * Checks that log an error under the class's canonical name instead of throwing when a condition
 * fails, plus an API-level range check that does throw. Callers of the logging checks keep running
 * after a failed check, so they must still handle the bad value themselves.
 */
package com.valvinor.security.util;

import android.os.Build;
import android.util.Log;

public final class Validate {
    private static final String TAG = Validate.class.getCanonicalName();

    public static void assertTrue(boolean expression, String message) {
        if (!expression) {
            Log.e(TAG, message);
        }
    }

    public static void assertNull(Object object, String message) {
        if (object != null) {
            Log.e(TAG, message);
        }
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            Log.e(TAG, message);
        }
    }

    /**
     * Both bounds are inclusive; an SDK_INT outside min..max throws UnsupportedOperationException
     * naming the current level and both bounds.
     */
    public static void checkAPILevel(int min, int max) {
        if (Build.VERSION.SDK_INT < min) {
            throw new UnsupportedOperationException("API level invalid: Current=" + Build.VERSION.SDK_INT + " min=" + min
                    + " max=" + max);
        }
        if (Build.VERSION.SDK_INT > max) {
            throw new UnsupportedOperationException("API level invalid: Current=" + Build.VERSION.SDK_INT + " min=" + min
                    + " max=" + max);
        }
    }
}
