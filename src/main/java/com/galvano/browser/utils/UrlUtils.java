package com.galvano.browser.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(
            "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * The last path segment of the url, decoded; "" when it has none.
     */
    public static String getUrlFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }

    /**
     * The file name from a Content-Disposition "attachment; filename=..." header, else
     * urlFileName, else "downloadfile". With keepSpaces false, spaces become underscores.
     */
    public static String guessFileName(String contentDisposition, String urlFileName, boolean keepSpaces) {
        String name = null;
        if (contentDisposition != null) {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                name = m.group(2);
                int slash = name.lastIndexOf('/') + 1;
                if (slash > 0) {
                    name = name.substring(slash);
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = urlFileName;
        }
        if (TextUtils.isEmpty(name)) {
            name = "downloadfile";
        }
        if (!keepSpaces) {
            name = name.replace(' ', '_');
        }
        return name;
    }
}
