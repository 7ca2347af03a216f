/*
 * Answers connectivity questions from the active network's NetworkInfo, fetched again through
 * ConnectivityManager on each call. A null context, a missing service or no active network makes
 * every boolean query false and makes getNetworkType return -1.
 */
package com.galvano.browser.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Available means a connection is possible, so this can be true while isConnected is still
        // false.
        return info != null && info.isAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 1 for wifi, 0 for a mobile connection, -1 when not connected (ConnectivityManager's type
     * numbers).
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // The raw type is returned, so other connected types such as ethernet give their own
        // ConnectivityManager constant rather than 0 or 1.
        return info.getType();
    }
}
