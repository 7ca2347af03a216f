package com.galvano.browser.model;

import android.graphics.Bitmap;

/**
 * The browsing history: visits, page titles and icons, keyed by URL. Callers may pass null for
 * the original URL and the tag.
 */
public interface IHistory {

    void updateTitle(String title, String url, String originalUrl, Object tag);

    void updateIcon(String originalUrl, String url, Bitmap icon, Bitmap touchIcon, Object tag);

    void addVisit(String originalUrl, String url, long date, String title, Bitmap icon, Object tag);
}
