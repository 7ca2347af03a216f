/*
 * Static holder of install and device facts. init must run first: until then getAid and getChannel
 * return "" and both version getters return "". The device, OS and locale getters read Build and
 * Locale on each call. Network, screen and memory queries take their own Context per call, so they
 * do not depend on init.
 */
package com.galvano.browser.env;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Facts about this install and device, for requests, feedback and logs.
 */
public class AppInfo {
    private static Context appContext;
    private static String versionName = "";

    public static void init(Context context) {
        // The application context is kept, so this static field does not hold on to an Activity.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // A null versionName leaves the previous value, "" on the first run.
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getAid() {
        if (appContext == null) {
            return "";
        }
        // A null ANDROID_ID is returned as "".
        String aid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return aid == null ? "" : aid;
    }

    public static String getAppVersion() {
        return versionName;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getChannel() {
        return appContext == null ? "" : ChannelStore.getChannel(appContext);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getLanguage() {
        // The default locale is read on each call, so a locale change shows on the next call.
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * "wifi", "mobile", or "" when not connected.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, or no active network, gives "" like a disconnected one.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The values are the current orientation's pixels, so portrait and landscape swap the two
        // numbers.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * Total memory in bytes.
     */
    public static long getTotalMemory(Context context) {
        return getMemoryInfo(context).totalMem;
    }

    /**
     * Available memory in bytes.
     */
    public static long getFreeMemory(Context context) {
        return getMemoryInfo(context).availMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the MemoryInfo fields stay 0, so both memory getters return
        // 0.
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info;
    }
}
