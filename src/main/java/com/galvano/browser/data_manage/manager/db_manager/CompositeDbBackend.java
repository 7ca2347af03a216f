/*
 * Combines several IDataDbBackend objects into one, so a single database helper can serve them
 * all: each attachHelper, onCreate, onUpgrade and onDowngrade call is forwarded to every added
 * backend in the order add was called. Instances come only from create, since the constructor is
 * private.
 */
package com.galvano.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a set of backends as one.
 */
public class CompositeDbBackend implements IDataDbBackend {

    /**
     * Backends in insertion order; a backend added twice receives each call twice.
     */
    private List<IDataDbBackend> backends;

    private CompositeDbBackend() {
        backends = new ArrayList<>();
    }

    public static CompositeDbBackend create() {
        return new CompositeDbBackend();
    }

    public void add(IDataDbBackend backend) {
        backends.add(backend);
    }

    @Override
    public void attachHelper(SQLiteOpenHelper helper) {
        // Only backends already added receive the helper, so add them before the composite is
        // registered with DbManager.
        for (int index = 0; index < backends.size(); index++) {
            backends.get(index).attachHelper(helper);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (int index = 0; index < backends.size(); index++) {
            backends.get(index).onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int index = 0; index < backends.size(); index++) {
            backends.get(index).onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int index = 0; index < backends.size(); index++) {
            backends.get(index).onDowngrade(db, oldVersion, newVersion);
        }
    }
}
