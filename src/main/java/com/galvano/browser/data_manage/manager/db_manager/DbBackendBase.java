package com.galvano.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvano.browser.data_manage.manager.BaseDataLoader;
import com.galvano.browser.downloadstat.ReportGate;

/**
 * Base for loaders backed by one SQLite database. The helper is set through attachHelper during
 * DbManager.register.
 */
abstract public class DbBackendBase<T> extends BaseDataLoader<T> implements IDataDbBackend {

    protected SQLiteOpenHelper helper;

    public DbBackendBase() {
    }

    @Override
    public void attachHelper(SQLiteOpenHelper helper) {
        this.helper = helper;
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
