package com.galvano.browser.model.impl;

import android.net.Uri;

/**
 * One history or bookmark row: URL, title and how often it was visited.
 */
public class BookmarkItem {

    private String url;
    private String title;
    private int visits;

    public BookmarkItem(String url, String title, int visits) {
        this.url = url;
        this.title = title;
        this.visits = visits;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getVisits() {
        return visits;
    }

    public String getHost() {
        return url == null ? null : Uri.parse(url).getHost();
    }
}
