package com.galvano.browser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

/**
 * Opens other apps and their Google Play pages. A second launch within a second of the last one
 * is ignored (a double tap); reset forgets the last launch.
 */
public class AppLaunchUtil {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    private static final long REPEAT_INTERVAL = 1000L;

    private static long lastLaunchTime = 0L;

    public static synchronized void reset() {
        lastLaunchTime = 0L;
    }

    private static synchronized boolean startLaunch() {
        long now = SystemClock.elapsedRealtime();
        if (lastLaunchTime != 0L && now - lastLaunchTime < REPEAT_INTERVAL) {
            return false;
        }
        lastLaunchTime = now;
        return true;
    }

    public static boolean isGooglePlayAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the app when it is installed (unless storePage is set), else opens its store page.
     */
    public static void launchOrInstall(Context context, String packageName, boolean storePage) {
        if (!startLaunch()) {
            return;
        }
        Intent launch = storePage ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } else {
            openStorePage(context, packageName);
        }
    }

    /**
     * Opens the package's page in Google Play for rating.
     */
    public static void openRatePage(Context context, String packageName) {
        if (!startLaunch()) {
            return;
        }
        openStorePage(context, packageName);
    }

    /**
     * In the Google Play app when it is installed, otherwise the web page of the store.
     */
    private static void openStorePage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isGooglePlayAvailable(context)) {
            intent.setPackage(GOOGLE_PLAY_PACKAGE);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
                // no app can show the page
            }
        }
    }
}
