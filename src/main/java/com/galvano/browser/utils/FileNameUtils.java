package com.galvano.browser.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

public class FileNameUtils {

    /**
     * The file name a download is saved under, as android.webkit.URLUtil guesses it from the url,
     * Content-Disposition and mime type. With keepSpaces false, spaces become underscores.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType, boolean keepSpaces) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        if (name == null) {
            return "";
        }
        return keepSpaces ? name : name.replace(' ', '_');
    }

    /**
     * The last path segment of the url, "" when it has none.
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }

    /**
     * The lower-case text after the last dot of the file name, or null when it has none.
     */
    public static String getExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1).toLowerCase();
    }
}
