/*
 * Stores one version string per data-type name in the data_version table and reports each change.
 * The private backend builds the table in onCreate, and getDbBackend hands it out. queryVersion
 * and getVersion read through that backend. insertVersion writes through it after reading the old
 * value with getVersion, so the listener gets both the previous and the new version. Because name
 * is the primary key, each name holds at most one row.
 */
package com.galvano.browser.data_manage.manager.ver_manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvano.browser.data_manage.manager.IDataVerChange;
import com.galvano.browser.data_manage.manager.db_manager.DbBackendBase;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.data_manage.manager.update.IUpdateHandler;

import java.util.Arrays;

/**
 * The version of each data type that is in use, in table data_version of data.db. A changed
 * version is reported to the IDataVerChange with the type's index in TYPE_NAMES.
 */
public class DataVerManager {

    private static final String TABLE = "data_version";

    private final IDataVerChange listener;
    private final VersionDbBackend dbBackend = new VersionDbBackend();

    public DataVerManager(IDataVerChange listener) {
        this.listener = listener;
    }

    public IDataDbBackend getDbBackend() {
        return dbBackend;
    }

    /**
     * The number of rows holding this name at this version: 0 when absent.
     */
    public int queryVersion(String name, String ver) {
        // Since name is the primary key, the count is only 0 or 1. For example, a row (a, "3")
        // gives 1 for ("a", "3") and 0 for ("a", "4").
        Cursor cursor = dbBackend.db(false).query(TABLE, new String[] {"name"}, "name = ? AND version = ?",
                new String[] {name, ver}, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public String getVersion(String name) {
        Cursor cursor = dbBackend.db(false).query(TABLE, new String[] {"version"}, "name = ?",
                new String[] {name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void insertVersion(String name, String ver) {
        // The old value is read before the write, because after the replace getVersion would
        // return ver itself and no change would be seen.
        String from = getVersion(name);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("version", ver);
        // CONFLICT_REPLACE swaps out an existing row with the same name instead of failing on the
        // primary key.
        dbBackend.db(true).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // A null or unchanged ver reports nothing, and a first insert reports from as null (for
        // example null to "1"). A name missing from TYPE_NAMES is reported with index -1, which is
        // what List.indexOf returns.
        if (ver != null && !ver.equals(from) && listener != null) {
            listener.onVersionChanged(Arrays.asList(IUpdateHandler.TYPE_NAMES).indexOf(name), from, ver);
        }
    }

    private static class VersionDbBackend extends DbBackendBase<Object> {

        SQLiteDatabase db(boolean writable) {
            return writable ? writableDatabase() : readableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (name TEXT PRIMARY KEY, version TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // onCreate uses IF NOT EXISTS, so on a database version change in either direction the
            // table and its rows are kept.
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
