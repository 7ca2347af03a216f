/*
 * Lazily created singleton that forwards icon database operations to the platform WebIconDatabase
 * obtained when the instance is built.
 */
package com.galvano.browser.core.kandroidwebview;

import android.webkit.WebIconDatabase;

import com.galvano.browser.core.apis.IKWebIconDatabase;

class WebIconDatabaseManager implements IKWebIconDatabase {
    private static WebIconDatabaseManager instance;
    private final Object lock = new Object();
    private final Object syncLock = new Object();
    private WebIconDatabase webIconDatabase = WebIconDatabase.getInstance();

    public static synchronized WebIconDatabaseManager getInstance() {
        if (instance == null) {
            instance = new WebIconDatabaseManager();
        }
        return instance;
    }

    @Override
    public void requestIconForPageUrl(String url) {
        // Requesting an icon retains it in the database, and releaseIconForPageUrl is the matching
        // release.
        webIconDatabase.retainIconForPageUrl(url);
    }

    @Override
    public void close() {
        webIconDatabase.close();
    }

    @Override
    public void open(String path) {
        // The database is opened at the path the caller supplies.
        webIconDatabase.open(path);
    }

    @Override
    public void releaseIconForPageUrl(String url) {
        webIconDatabase.releaseIconForPageUrl(url);
    }

    @Override
    public void removeIconForPageUrl(String url) {
        webIconDatabase.removeAllIcons();
    }

}
