/*
 * Holds the two backends for web-app icons. A SQLite table stores icon blobs keyed by URL, and a
 * text-file backend handles update data type 8.
 */
package com.galvano.browser.data_manage.provider.wabapp_icon;

import android.database.sqlite.SQLiteDatabase;

import com.galvano.browser.data_manage.manager.db_manager.DbBackendBase;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.data_manage.manager.file_manager.IDataFileBackend;
import com.galvano.browser.data_manage.manager.file_manager.TextFileBackend;

/**
 * Web-app icons: a table of icons by URL in data.db, and the icon script of the update data
 * (type 8, webappicon_js).
 */
public class WebAppIconProvider {

    private final IDataDbBackend dbBackend = new DbBackendBase<Object>() {
        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS makes rerunning this leave an existing table and its rows untouched.
            db.execSQL("CREATE TABLE IF NOT EXISTS webapp_icon (url TEXT PRIMARY KEY, icon BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade and downgrade only make sure the table exists. Columns are never altered and
            // rows are kept.
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    };

    private final TextFileBackend fileBackend = new TextFileBackend(8);

    public IDataDbBackend getDbBackend() {
        return dbBackend;
    }

    public IDataFileBackend getFileBackend() {
        return fileBackend;
    }
}
