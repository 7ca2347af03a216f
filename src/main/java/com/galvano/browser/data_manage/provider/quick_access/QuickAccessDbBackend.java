/*
 * Keeps the quick-access tiles as rows of the quick_access table, mapped to and from HomeSite by
 * toValues and fromCursor. Inserts look up the URL first and append at the next position.
 * replaceItems rewrites the whole order inside one transaction. Single-row changes go through
 * update and find a row by URL, or by URL or type through WHERE_KEY. Reads hide rows with removed
 * = 1, and getItems also hides invalid rows unless asked. hasRows tells the data event whether the
 * table was ever filled.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.galvano.browser.data_manage.manager.db_manager.DbBackendBase;
import com.galvano.browser.home.data.HomeSite;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick-access table of data.db: the ItemTable columns plus the tile's icon and icon URL. A
 * row is found by its url, or by its type for the single app-promotion row. A site the user
 * removed stays as a removed row, so data updates do not bring it back.
 */
class QuickAccessDbBackend extends DbBackendBase<Object> {

    private static final String TABLE = "quick_access";

    /**
     * keyArgs fills both placeholders with the same key, so one string matches either column.
     */
    private static final String WHERE_KEY = "url = ? OR type = ?";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT, url TEXT, position INTEGER, screen_id INTEGER, device_id INTEGER,"
                + " shortcut INTEGER, type TEXT, clicks INTEGER, removed INTEGER DEFAULT 0, moved INTEGER,"
                + " edited INTEGER, background INTEGER, text_color INTEGER, invalid INTEGER DEFAULT 0,"
                + " deleteable INTEGER DEFAULT 1, icon BLOB, icon_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    private String[] keyArgs(String key) {
        return new String[] {key, key};
    }

    /**
     * position and removed are left out here, and each caller sets them as it needs. A null kind
     * is stored as "", and visible is stored inverted as invalid.
     */
    private ContentValues toValues(HomeSite site) {
        ContentValues values = new ContentValues();
        values.put("title", site.title);
        values.put("url", site.url);
        values.put("type", site.kind == null ? "" : site.kind);
        values.put("clicks", site.clickCount);
        values.put("text_color", site.textColor);
        values.put("invalid", site.visible ? 0 : 1);
        values.put("icon_url", site.faviconUrl);
        // With no thumbnail the icon column is left out, so an update keeps the stored icon and an
        // insert leaves it null.
        if (site.thumbnail != null) {
            values.put("icon", bitmapToBytes(site.thumbnail));
        }
        return values;
    }

    private HomeSite fromCursor(Cursor cursor) {
        HomeSite site = new HomeSite();
        site.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        site.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        site.order = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
        site.kind = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        site.clickCount = cursor.getInt(cursor.getColumnIndexOrThrow("clicks"));
        site.textColor = cursor.getInt(cursor.getColumnIndexOrThrow("text_color"));
        // invalid 0 means visible, the inverse of toValues.
        site.visible = cursor.getInt(cursor.getColumnIndexOrThrow("invalid")) == 0;
        site.faviconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon_url"));
        site.thumbnail = bytesToBitmap(cursor.getBlob(cursor.getColumnIndexOrThrow("icon")));
        return site;
    }

    private int nextPosition(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT MAX(position) FROM " + TABLE, null);
        try {
            // MAX is NULL on an empty table, which gives 0. Otherwise the result is one past the
            // largest position, removed rows included: positions 0, 1 and 4 give 5.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) + 1 : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new row id, or -1 when the URL is already there (also as a removed row).
     */
    long insertItem(HomeSite site) {
        // Null sites, sites without a URL and the add tile are not stored.
        if (site == null || site.url == null || HomeSite.ADD_KIND.equals(site.kind)) {
            return -1;
        }
        try {
            SQLiteDatabase db = writableDatabase();
            Cursor cursor = db.query(TABLE, new String[] {"_id"}, "url = ?", new String[] {site.url}, null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    return -1;
                }
            } finally {
                cursor.close();
            }
            ContentValues values = toValues(site);
            values.put("position", nextPosition(db));
            // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, which
            // is why insertItems counts only results above 0.
            return db.insert(TABLE, null, values);
        } catch (Exception e) {
            logError(TABLE, e);
            return -1;
        }
    }

    /**
     * Returns how many of the sites were added.
     */
    long insertItems(List<HomeSite> sites) {
        long count = 0;
        for (HomeSite site : sites) {
            if (insertItem(site) > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Makes the list the whole set of shown sites, in its order: sites not in it are marked
     * removed. Returns the number of sites stored.
     */
    long replaceItems(List<HomeSite> sites) {
        SQLiteDatabase db = writableDatabase();
        long count = 0;
        db.beginTransaction();
        try {
            ContentValues removed = new ContentValues();
            removed.put("removed", 1);
            // Every row is marked removed first, so any row whose URL is not in the list is still
            // removed after the loop.
            db.update(TABLE, removed, null, null);
            int position = 0;
            for (HomeSite site : sites) {
                if (site == null || site.url == null || HomeSite.ADD_KIND.equals(site.kind)) {
                    continue;
                }
                ContentValues values = toValues(site);
                // Positions count only stored sites. For the list [c, add tile, a], c gets 0 and a
                // gets 1, and the method returns 2.
                values.put("position", position++);
                values.put("removed", 0);
                // The row is updated by URL first, so an existing row keeps its _id and the
                // columns toValues does not set. Only a URL with no row is inserted.
                if (db.update(TABLE, values, "url = ?", new String[] {site.url}) == 0) {
                    db.insert(TABLE, null, values);
                }
                count++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logError(TABLE, e);
            // Without setTransactionSuccessful, endTransaction rolls back every change, including
            // the removed marks, and 0 is returned.
            count = 0;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    long removeItem(String url) {
        try {
            // Deleting leaves no row behind, so a later insertItem can add the URL again.
            return writableDatabase().delete(TABLE, "url = ?", new String[] {url});
        } catch (Exception e) {
            logError(TABLE, e);
            return 0;
        }
    }

    /**
     * removed keeps the row, marked removed; otherwise the row is deleted.
     */
    long deleteItem(String url, boolean removed) {
        if (!removed) {
            return removeItem(url);
        }
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        return update(values, "url = ?", new String[] {url});
    }

    long updateItem(String key, HomeSite site) {
        ContentValues values = toValues(site);
        // edited is set but removed is left alone, so editing a removed row does not make it show
        // again.
        values.put("edited", 1);
        return update(values, WHERE_KEY, keyArgs(key));
    }

    /**
     * Like updateItem, and the row shows again if it was removed.
     */
    long replaceItem(String key, HomeSite site) {
        ContentValues values = toValues(site);
        values.put("removed", 0);
        // Unlike updateItem, this does not set edited.
        return update(values, WHERE_KEY, keyArgs(key));
    }

    long updateIcon(String url, Bitmap icon) {
        ContentValues values = new ContentValues();
        values.put("icon", bitmapToBytes(icon));
        // Matches by url only, never by type, so the promotion row's icon can't be set through its
        // type.
        return update(values, "url = ?", new String[] {url});
    }

    /**
     * The shown sites by position; includeInvalidItems adds the invalid ones.
     */
    List<HomeSite> getItems(boolean includeInvalidItems) {
        List<HomeSite> sites = new ArrayList<HomeSite>();
        try {
            Cursor cursor = readableDatabase().query(TABLE, null,
                    includeInvalidItems ? "removed = 0" : "removed = 0 AND invalid = 0", null, null, null, "position");
            try {
                while (cursor.moveToNext()) {
                    sites.add(fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            logError(TABLE, e);
        }
        return sites;
    }

    HomeSite getItem(String key) {
        try {
            // The WHERE_KEY part is in brackets so that removed = 0 applies to both alternatives.
            // If several rows match, the first one returned is used.
            Cursor cursor = readableDatabase().query(TABLE, null, "removed = 0 AND (" + WHERE_KEY + ")",
                    keyArgs(key), null, null, null);
            try {
                return cursor.moveToFirst() ? fromCursor(cursor) : null;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            logError(TABLE, e);
            return null;
        }
    }

    /**
     * Whether any row exists, removed ones included: false only before the first filling.
     */
    boolean hasRows() {
        Cursor cursor = readableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the number of rows changed. An exception is passed to logError and gives 0, the same
     * as no match.
     */
    private long update(ContentValues values, String where, String[] args) {
        try {
            return writableDatabase().update(TABLE, values, where, args);
        } catch (Exception e) {
            logError(TABLE, e);
            return 0;
        }
    }
}
