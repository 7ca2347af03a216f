/*
 * Keeps per-URL history rows in BrowserProvider's database: visit counts, last visit date, titles
 * and PNG favicons. addVisit() normalizes the URL, makes sure a row exists, increments its count
 * and then updates the title and icon with that same normalized URL. The write methods are
 * synchronized on the instance, so another visit to the same DAO cannot interleave between the
 * insert and the increment. The nested calls enter the same lock again. The static query() reads
 * the most-visited list directly.
 */
package com.galvano.browser.model.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.galvano.browser.android.provider.BrowserProvider;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.IHistory;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The history table of BrowserProvider: visits counted per normalized URL (LoadRequest.normalizeUrl,
 * as the controller updates titles), titles and icons.
 */
public class HistoryDao implements IHistory {

    private final Context context;

    public HistoryDao(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The most visited pages first, at most limit of them.
     */
    public static Vector<BookmarkItem> query(Context context, int limit) {
        Vector<BookmarkItem> result = new Vector<BookmarkItem>();
        Cursor cursor = BrowserProvider.getHelper(context).getReadableDatabase().query(
                BrowserProvider.TABLE_HISTORY, new String[] {"url", "title", "visits"}, null, null,
                null, null, "visits DESC, date DESC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                // The column indexes follow the order of the projection: url, title, visits.
                result.add(new BookmarkItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private SQLiteDatabase db() {
        return BrowserProvider.getHelper(context).getWritableDatabase();
    }

    /**
     * Creates the row with no visits when the URL is new.
     */
    private void ensureRow(SQLiteDatabase db, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("date", System.currentTimeMillis());
        // An insert that hits a constraint is dropped, so an existing row keeps its count and
        // date, and the UPDATE after it always has a row to change.
        db.insertWithOnConflict(BrowserProvider.TABLE_HISTORY, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public synchronized void addVisit(String originalUrl, String url, long date, String title, Bitmap icon, Object tag) {
        if (url == null) {
            return;
        }
        url = LoadRequest.normalizeUrl(url);
        SQLiteDatabase db = db();
        ensureRow(db, url);
        // A date of 0 or less is replaced by the current time. For a new URL the count goes from 0
        // to 1.
        db.execSQL("UPDATE history SET visits = visits + 1, date = ? WHERE url = ?",
                new Object[] {date > 0 ? date : System.currentTimeMillis(), url});
        // Empty or null titles leave the stored title unchanged.
        if (title != null && title.length() > 0) {
            updateTitle(title, url, originalUrl, tag);
        }
        if (icon != null) {
            updateIcon(originalUrl, url, icon, null, tag);
        }
    }

    @Override
    public synchronized void updateTitle(String title, String url, String originalUrl, Object tag) {
        if (url == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Matches the url exactly as passed, without normalizing it. An update that matches no row
        // changes nothing.
        values.put("title", title);
        db().update(BrowserProvider.TABLE_HISTORY, values, "url = ?", new String[] {url});
    }

    @Override
    public synchronized void updateIcon(String originalUrl, String url, Bitmap icon, Bitmap touchIcon, Object tag) {
        // The regular icon is used first; the touch icon is stored only when there is no regular
        // icon.
        Bitmap bitmap = icon != null ? icon : touchIcon;
        if (url == null || bitmap == null) {
            return;
        }
        url = LoadRequest.normalizeUrl(url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; the whole image is stored
        // as bytes in the favicon column.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        ContentValues values = new ContentValues();
        values.put("favicon", out.toByteArray());
        db().update(BrowserProvider.TABLE_HISTORY, values, "url = ?", new String[] {url});
    }
}
