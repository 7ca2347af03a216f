/*
 * Connects named SQLite databases to IDataDbBackend objects through a static map from helper to
 * backend. register builds a DbOpenHelper, stores the pair and hands the helper to the backend at
 * once. Later, when the platform opens the database, the helper's onCreate, onUpgrade and
 * onDowngrade come back through the static dispatch methods, which look the helper up and forward
 * the call to its backend. getInstance must run before register, because register builds helpers
 * with the context stored by the first getInstance call.
 */
package com.galvano.browser.data_manage.manager.db_manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class DbManager {
    private static DbManager instance;
    private static Context context;
    private static Map<DbOpenHelper, IDataDbBackend> backends = new HashMap<>();

    /**
     * Only the first call stores its context; later calls return the same instance and ignore
     * their argument.
     */
    public static DbManager getInstance(Context context) {
        if (instance == null) {
            instance = new DbManager();
            DbManager.context = context;
        }

        return instance;
    }

    protected static void dispatchOpen(SQLiteOpenHelper sender) {
        if (backends.containsKey(sender)) {
            backends.get(sender).attachHelper(sender);
        }
    }

    protected static void dispatchCreate(DbOpenHelper sender, SQLiteDatabase db) {
        if (backends.containsKey(sender)) {
            backends.get(sender).onCreate(db);
        }
    }

    protected static void dispatchUpgrade(DbOpenHelper sender, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (backends.containsKey(sender)) {
            backends.get(sender).onUpgrade(db, oldVersion, newVersion);
        }
    }

    protected static void dispatchDowngrade(DbOpenHelper sender, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (backends.containsKey(sender)) {
            backends.get(sender).onDowngrade(db, oldVersion, newVersion);
        }
    }

    public void register(String name, IDataDbBackend backend, int version) {
        DbOpenHelper sender = new DbOpenHelper(context, name, null, version);
        // The put must come before dispatchOpen, which does nothing for a helper that is not in
        // the map.
        backends.put(sender, backend);
        dispatchOpen(sender);
    }

    class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbManager.dispatchCreate(this, db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For example, a database stored at version 3 and registered with version 4 arrives
            // here and reaches its backend as onUpgrade(db, 3, 4).
            DbManager.dispatchUpgrade(this, db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DbManager.dispatchDowngrade(this, db, oldVersion, newVersion);
        }
    }

}
