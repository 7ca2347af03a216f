package com.galvano.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Receives the open-helper callbacks of one database. DbManager forwards create, upgrade and
 * downgrade to it.
 */
public interface IDataDbBackend {
    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Gives the backend the helper of its database; called when the backend is registered.
     *
     * @param helper
     */
    void attachHelper(SQLiteOpenHelper helper);
}
