/*
 * Recognises app store URLs and hands store app links to the store app through a market URI.
 */
package com.galvano.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galvano.browser.utils.Logger;

public class UrlHandler {

    public static boolean isPlayStoreUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("https://play.google.com/store/apps");
    }

    public static boolean openInPlayStore(Context context, String url) {
        if (context == null || url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String packageName = uri.getQueryParameter("id");
        // TextUtils.isEmpty(null) returns true
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Restricting the intent to the store package avoids other handlers; if it is absent,
        // startActivity throws and false is returned.
        i.setPackage("com.android.vending");
        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warn("UrlHandler", "Google Play is not installed");
            return false;
        }
    }

    public static boolean isMarketUrl(String url) {
        return url != null && url.startsWith("market://");
    }

}
