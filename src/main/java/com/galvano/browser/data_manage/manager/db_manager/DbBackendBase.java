package com.galvano.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvano.browser.data_manage.manager.BaseDataLoader;
import com.galvano.browser.downloadstat.ReportGate;

/**
 * Base for loaders backed by one SQLite database. The helper is set through attachHelper during
 * DbManager.register. The base creates no table: a backend with tables overrides onCreate,
 * onUpgrade and onDowngrade.
 */
abstract public class DbBackendBase<T> extends BaseDataLoader<T> implements IDataDbBackend {

    protected SQLiteOpenHelper helper;

    public DbBackendBase() {
    }

    @Override
    public void attachHelper(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * See {@link SQLiteOpenHelper#getReadableDatabase()}.
     */
    protected SQLiteDatabase readableDatabase() {
        // Database access must run on the loader's handler thread. The helper stays null until
        // attachHelper has run.
        assertHandlerThread();
        return helper.getReadableDatabase();
    }

    /**
     * See {@link SQLiteOpenHelper#getWritableDatabase()}.
     */
    protected SQLiteDatabase writableDatabase() {
        assertHandlerThread();
        return helper.getWritableDatabase();
    }

    protected void logError(String table, Exception e) {
        ReportGate.report((byte) 21, "table:" + table + " exception:" + e.toString());
    }
}
