package com.galvano.browser.utils;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galvano.browser.entity.LoadRequest;

import java.util.regex.Pattern;

public class UrlUtil {
    /** A url with a scheme the browser opens itself, or with user info ("a:b@host"). */
    public static final Pattern URI_PATTERN = Pattern.compile(
            "(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    /**
     * Lower-cases the scheme and mends a scheme written with too few slashes, e.g.
     * "HTTP:/example.com" gives "http://example.com". Other text is returned as given.
     */
    public static String fixUrl(String url) {
        if (url == null) {
            return "";
        }
        int colon = url.indexOf(':');
        boolean allLower = true;
        for (int i = 0; i < colon; ++i) {
            char ch = url.charAt(i);
            if (!Character.isLetter(ch)) {
                break;
            }
            allLower &= Character.isLowerCase(ch);
            if (i == colon - 1 && !allLower) {
                url = url.substring(0, colon).toLowerCase() + url.substring(colon);
            }
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (url.startsWith("http:/") || url.startsWith("https:/")) {
                url = url.replaceFirst("/", "//");
            } else {
                url = url.replaceFirst(":", "://");
            }
        }
        return url;
    }

    /**
     * 0 when the text has no scheme the browser knows, 1 for http and https, 2 for the other
     * schemes it opens (file, ftp, about, javascript, data, content, market, ...).
     */
    public static int getSchemeType(String url) {
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return 1;
        }
        String[] others = {"file://", "ftp://", "content://", "market://", "about:", "javascript:",
                "data:", "wtai://", "rtsp://", "mailto:", "tel:", "sms:", "geo:", "intent:"};
        for (String scheme : others) {
            if (lower.startsWith(scheme)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * The url an intent asks for: its data, or for a search intent the query.
     */
    public static LoadRequest getLoadRequest(ContentResolver resolver, Intent intent) {
        String url = null;
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action)
                    || "android.intent.action.MEDIA_SEARCH".equals(action)) {
                url = intent.getStringExtra(SearchManager.QUERY);
            } else {
                Uri data = intent.getData();
                if (data != null) {
                    url = data.toString();
                }
            }
        }
        return new LoadRequest(url == null ? "" : fixUrl(url).trim());
    }
}
