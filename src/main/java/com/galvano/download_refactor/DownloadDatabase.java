/*
 * Owns the one SQLiteOpenHelper of the process for downloads.db and creates the downloads table on
 * first use. open builds the helper once, under the class lock, and returns the writable database.
 * The instance methods update one row by its _id and do nothing while no helper exists, so open,
 * or the constructor, must run before them.
 */
package com.galvano.download_refactor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads table. One connection serves the process; DownloadProvider keeps the records
 * and each DownloadTask stores its progress here while it runs.
 */
public class DownloadDatabase {
    static final String TABLE = "downloads";
    private static final String NAME = "downloads.db";

    /**
     * Shared by all instances and by the static open, so every caller works on the same
     * connection.
     */
    private static SQLiteOpenHelper helper;

    public DownloadDatabase(Context context) {
        // Building an instance makes sure the helper exists before its save methods are called.
        open(context);
    }

    public static synchronized SQLiteDatabase open(Context context) {
        if (helper == null) {
            // The application context outlives any activity, so the static helper holds no screen
            // alive.
            helper = new SQLiteOpenHelper(context.getApplicationContext(), NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The column defaults, status 190 and total_bytes -1, match a new
                    // DownloadTask's status and unknown total.
                    db.execSQL("CREATE TABLE " + TABLE + " ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "uri TEXT, file TEXT, title TEXT, referer TEXT, mimetype TEXT, headers TEXT, "
                            + "scanned INTEGER, visibility INTEGER, allowed_network_types INTEGER, "
                            + "allow_roaming INTEGER, allow_metered INTEGER, is_visible_in_downloads_ui INTEGER, "
                            + "control INTEGER DEFAULT 0, status INTEGER DEFAULT 190, "
                            + "current_bytes INTEGER DEFAULT 0, total_bytes INTEGER DEFAULT -1, "
                            + "numfailed INTEGER DEFAULT 0, download_time INTEGER DEFAULT 0, "
                            + "viruscheck INTEGER DEFAULT 0, lastmod INTEGER DEFAULT 0)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // The first call creates the file and runs onCreate.
        return helper.getWritableDatabase();
    }

    /**
     * Progress of a running task: bytes written, total size and the time spent so far.
     */
    void saveProgress(long id, long currentBytes, long totalBytes, long downloadTime) {
        // Before any open the update is dropped without an error.
        if (helper == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("current_bytes", currentBytes);
        values.put("total_bytes", totalBytes);
        values.put("download_time", downloadTime);
        // An id with no row updates nothing and is not reported.
        helper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
    }

    void saveFailures(long id, int numFailed) {
        // Same rule as saveProgress: dropped while no helper exists.
        if (helper == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("numfailed", numFailed);
        helper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
    }
}
