package com.galvano.browser.content.widget.filename;

import android.net.Uri;

/**
 * Makes the name a download is saved under.
 */
public class FileNameBuilder {

    /**
     * Starts from name, else the last part of the url, else "downloadfile"; with safe set the
     * characters a file name may not hold become "_". The user agent the download goes out with
     * does not change the name.
     */
    public static String build(String url, String name, String userAgent, boolean safe) {
        String fileName = name;
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = url != null ? Uri.parse(url).getLastPathSegment() : null;
        }
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = "downloadfile";
        }
        fileName = fileName.trim();
        if (safe) {
            fileName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        }
        return fileName;
    }
}
