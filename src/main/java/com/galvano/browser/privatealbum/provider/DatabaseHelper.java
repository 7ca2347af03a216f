/*
 * Creates and upgrades the SQLite database behind the album provider. onCreate makes the images,
 * folders, videos and video thumbnails tables, each keyed by an autoincrement _id. onUpgrade adds
 * the two video play columns to older databases and then runs onCreate again.
 */
package com.galvano.browser.privatealbum.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, int version) {
        // No cursor factory is passed, so the default cursor is used; the caller supplies the name
        // and version.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every statement uses IF NOT EXISTS, so running onCreate on an existing database adds
        // only the tables that are missing.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AlbumContract.TABLE_IMAGES + " ( "
                        + AlbumContract.Images._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AlbumContract.Images.COLUMN_DATA + " VARCHAR, "
                        + AlbumContract.Images.COLUMN_ORIENTATION + " VARCHAR, "
                        + AlbumContract.Images.COLUMN_FOLDER_ID + " INTEGER"
                        + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + AlbumContract.TABLE_FOLDERS + " ( "
                        + AlbumContract.Folders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AlbumContract.Folders.COLUMN_NAME + " VARCHAR"
                        + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + AlbumContract.TABLE_VIDEOS + " ( "
                + AlbumContract.Videos._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AlbumContract.Videos.COLUMN_DATA + " VARCHAR, "
                + AlbumContract.Videos.COLUMN_DURATION + " VARCHAR, "
                + AlbumContract.Videos.COLUMN_FOLDER_ID + " VARCHAR, "
                + AlbumContract.Videos.COLUMN_ORIENTATION + " VARCHAR, "
                + AlbumContract.Videos.COLUMN_THUMB_URL + " VARCHAR, "
                + AlbumContract.Videos.COLUMN_IS_VIDEO_PLAYED + " INTEGER, "
                + AlbumContract.Videos.COLUMN_PLAY_TIME + " INTEGER"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + AlbumContract.TABLE_VIDEOTHUMBNAILS + " ( "
                + AlbumContract.VideoThumbnails._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AlbumContract.VideoThumbnails.COLUMN_DATA + " VARCHAR"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A version 1 or 2 database gets both columns with NOT NULL defaults, so its existing
        // video rows receive 1 and 0.
        if(oldVersion < 3) {
            addColumn(db, AlbumContract.TABLE_VIDEOS, AlbumContract.Videos.COLUMN_IS_VIDEO_PLAYED, "INTEGER NOT NULL DEFAULT 1");
            addColumn(db, AlbumContract.TABLE_VIDEOS, AlbumContract.Videos.COLUMN_PLAY_TIME, "INTEGER NOT NULL DEFAULT 0");
        }

        // Running onCreate again creates any table an older database lacks and leaves existing
        // tables and their rows as they are.
        onCreate(db);
    }

    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String type) {
        String statement = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type;
        db.execSQL(statement);
    }
}
