/*
 * Reads and writes bookmark rows through BrowserProvider's database helper, using the normalized
 * URL as the match key. query() sets Item.exists and then passes the item and result to every
 * registered listener on the calling thread. Each listener hears each query, so it must check the
 * item it receives. add() and remove() write at once and notify no one. Only the application
 * context is kept, so no Activity is held.
 */
package com.galvano.browser.model.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvano.browser.android.provider.BrowserProvider;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.IBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks table of BrowserProvider, keyed by the normalized URL (LoadRequest.normalizeUrl,
 * as the controller asks for it). Queries answer every registered listener on the caller's thread.
 */
public class BookmarkDao implements IBookmark {

    private final Context context;
    /**
     * No duplicate check is made: a listener added twice is called twice per query. Listeners are
     * called from a copy, so they may remove themselves during onResult.
     */
    private final List<QueryListener> listeners = new ArrayList<QueryListener>();
    private String defaultSearchEngine;

    public BookmarkDao(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addListener(QueryListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(QueryListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void query(Item item) {
        boolean exists = false;
        // An item with a null URL is reported as not bookmarked without touching the database.
        if (item.url != null) {
            Cursor cursor = BrowserProvider.getHelper(context).getReadableDatabase().query(
                    BrowserProvider.TABLE_BOOKMARKS, new String[] {"_id"}, "url = ?",
                    new String[] {LoadRequest.normalizeUrl(item.url)}, null, null, null);
            try {
                exists = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        // Set before the listeners run, so item.exists already matches the exists argument they
        // receive.
        item.exists = exists;
        List<QueryListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<QueryListener>(listeners);
        }
        for (QueryListener listener : copy) {
            listener.onResult(item, exists);
        }
    }

    @Override
    public void add(Item item) {
        ContentValues values = new ContentValues();
        values.put("url", LoadRequest.normalizeUrl(item.url));
        values.put("title", item.title);
        values.put("created", System.currentTimeMillis());
        // On a constraint conflict the old row is replaced, which resets its title and creation
        // time.
        BrowserProvider.getHelper(context).getWritableDatabase().insertWithOnConflict(
                BrowserProvider.TABLE_BOOKMARKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void remove(Item item) {
        // Deletes nothing, without error, when no row has this normalized URL.
        BrowserProvider.getHelper(context).getWritableDatabase().delete(
                BrowserProvider.TABLE_BOOKMARKS, "url = ?", new String[] {LoadRequest.normalizeUrl(item.url)});
    }

    @Override
    public void setDefaultSearchEngine(String name) {
        defaultSearchEngine = name;
    }
}
