/*
 * Exposes the album database as a content provider. A URI matcher maps each table path to an odd
 * code and each table path with a numeric id to the next even code. query accepts all of these
 * paths, while insert, delete and update act only on whole-table paths. Each change notifies
 * observers of the request URI, and query registers that URI on its cursor. openFile looks up a
 * row's _data path through query and opens that file read-only.
 */
package com.galvano.browser.privatealbum.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PrivateAlbumProvider extends ContentProvider{

    private DatabaseHelper dbHelper;
    private ContentResolver contentResolver;
    private static UriMatcher uriMatcher;

    static {
        // Unknown URIs yield NO_MATCH, which falls to the default branch of each switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "images", 1);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "images/#", 2);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "folders", 3);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "folders/#", 4);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "videos", 5);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "videos/#", 6);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "videoThumbnails", 7);
        uriMatcher.addURI(AlbumContract.AUTHORITY, "videoThumbnails/#", 8);
    }

    @Override
    public boolean onCreate() {
        contentResolver = getContext().getContentResolver();
        dbHelper = new DatabaseHelper(getContext(), AlbumContract.DB_NAME, AlbumContract.DB_VERSION);
        // The helper does not open the database here; it opens on the first getReadableDatabase or
        // getWritableDatabase call.
        return dbHelper != null;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        List<String> args = new ArrayList<>();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Only the presence of a distinct parameter counts and its value is not read, so
        // ?distinct=false also makes the query distinct.
        if(uri.getQueryParameter("distinct") != null) {
            queryBuilder.setDistinct(true);
        }

        // Id paths add an _id=? condition whose value is the last path segment; every table's id
        // column is the BaseColumns _ID, so the same name works for all of them.
        switch(uriMatcher.match(uri)) {
            case 1:// images
                queryBuilder.setTables(AlbumContract.TABLE_IMAGES);
                break;
            case 2:// images/#
                queryBuilder.setTables(AlbumContract.TABLE_IMAGES);
                queryBuilder.appendWhere(AlbumContract.Images._ID + "=?");
                args.add(uri.getLastPathSegment());
                break;
            case 3:// folders
                queryBuilder.setTables(AlbumContract.TABLE_FOLDERS);
                break;
            case 4:// folders/#
                queryBuilder.setTables(AlbumContract.TABLE_FOLDERS);
                queryBuilder.appendWhere(AlbumContract.Folders._ID + "=?");
                args.add(uri.getLastPathSegment());
                break;
            case 5:
                queryBuilder.setTables(AlbumContract.TABLE_VIDEOS);
                break;
            case 6:
                queryBuilder.setTables(AlbumContract.TABLE_VIDEOS);
                queryBuilder.appendWhere(AlbumContract.VideoThumbnails._ID + "=?");
                args.add(uri.getLastPathSegment());
                break;
            case 7:
                queryBuilder.setTables(AlbumContract.TABLE_VIDEOTHUMBNAILS);
                break;
            case 8:
                queryBuilder.setTables(AlbumContract.TABLE_VIDEOTHUMBNAILS);
                queryBuilder.appendWhere(AlbumContract.VideoThumbnails._ID + "=?");
                args.add(uri.getLastPathSegment());
                break;
            default:
                return null;
        }

        Cursor cursor = null;
        try {
            // The id argument goes first because the builder places the appended where condition
            // ahead of the caller's selection. For videos/5 with selection folder_id=? and
            // arguments {"2"}, the merged arguments are {"5", "2"}.
            selectionArgs = mergeSelectionArgs(args, selectionArgs);

            SQLiteDatabase database = dbHelper.getReadableDatabase();
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            if(cursor != null) {
                cursor.setNotificationUri(contentResolver, uri);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        Uri returnBaseUri;
        switch(uriMatcher.match(uri)) {
            case 1:// images
                tableName = AlbumContract.TABLE_IMAGES;
                returnBaseUri = AlbumContract.Images.CONTENT_URI;
                break;
            case 3:// folders
                tableName = AlbumContract.TABLE_FOLDERS;
                returnBaseUri = AlbumContract.Folders.CONTENT_URI;
                break;
            case 5:// videos
                tableName = AlbumContract.TABLE_VIDEOS;
                returnBaseUri = AlbumContract.Videos.CONTENT_URI;
                break;
            case 7://videoThumbnails
                tableName = AlbumContract.TABLE_VIDEOTHUMBNAILS;
                returnBaseUri = AlbumContract.VideoThumbnails.CONTENT_URI;
                break;
            default:
                // Unmatched URIs, including id paths, come back unchanged and nothing is inserted.
                return uri;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long rowId = database.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case the request URI is returned
        // and no change is announced. On success the result is the table URI with the new row id
        // appended, for example videos/12.
        if(rowId > 0) {
            uri = ContentUris.withAppendedId(returnBaseUri, rowId);
            contentResolver.notifyChange(uri, null);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName;
        switch(uriMatcher.match(uri)) {
            case 1:// images
                tableName = AlbumContract.TABLE_IMAGES;
                break;
            case 3:// folders
                tableName = AlbumContract.TABLE_FOLDERS;
                break;
            case 5:// videos
                tableName = AlbumContract.TABLE_VIDEOS;
                break;
            case 7://videoThumbnails
                tableName = AlbumContract.TABLE_VIDEOTHUMBNAILS;
                break;
            default:
                // Only whole-table paths are accepted, so deleting one row needs the id in
                // selection; other URIs delete nothing and return 0.
                return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int rows = database.delete(tableName, selection, selectionArgs);
        // Observers of the request URI are notified even when no rows were deleted.
        contentResolver.notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;
        switch(uriMatcher.match(uri)) {
            case 1:// images
                tableName = AlbumContract.TABLE_IMAGES;
                break;
            case 3:// folders
                tableName = AlbumContract.TABLE_FOLDERS;
                break;
            case 5:// videos
                tableName = AlbumContract.TABLE_VIDEOS;
                break;
            case 7://videoThumbnails
                tableName = AlbumContract.TABLE_VIDEOTHUMBNAILS;
                break;
            default:
                // As with delete, id paths are not matched here and update nothing.
                return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int rows = database.update(tableName, values, selection, selectionArgs);
        contentResolver.notifyChange(uri, null);
        return rows;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not consulted; the file is always opened read-only.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File getFileForUri(Uri uri) throws FileNotFoundException {
        // MediaStore's DATA column is named _data, the same name the album tables use for file
        // paths.
        Cursor cursor = query(uri, new String[] {MediaStore.Files.FileColumns.DATA},
                null, null, null);

        if (cursor == null) {
            throw new FileNotFoundException("Missing cursor for " + uri);
        }

        try {
            // Exactly one row must match. No row, several rows (as from a whole-table URI) or a
            // null path each end in FileNotFoundException, and the finally block closes the cursor
            // in every case.
            switch (cursor.getCount()) {
                case 0:
                    throw new FileNotFoundException("No entry for " + uri);

                case 1:
                    if (cursor.moveToFirst()) {
                        final String path = cursor.getString(0);
                        if (path == null) {
                            throw new FileNotFoundException("Null path for " + uri);
                        }
                        return new File(path);
                    } else {
                        throw new FileNotFoundException("Unable to read entry for " + uri);
                    }

                default:
                    throw new FileNotFoundException("Multiple items at " + uri);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * With no id arguments, the caller's array (possibly null) is returned as it is. Otherwise a
     * new array holds the id arguments followed by the caller's, with a null caller array counted
     * as empty.
     */
    private String[] mergeSelectionArgs(List<String> selectionArgs1, String[] selectionArgs2) {

        int length1 = selectionArgs1.size();
        if(length1 == 0) {
            return selectionArgs2;
        }
        
        int length2;
        if(selectionArgs2 != null) {
            length2 = selectionArgs2.length;
        } else {
            length2 = 0;
        }

        String[] outputArgs = new String[length1 + length2];
        for(int i=0; i<length1; i++) {
            outputArgs[i] = selectionArgs1.get(i);
        }

        for(int i=0; i<length2; i++) {
            outputArgs[length1+i] = selectionArgs2[i];
        }

        return outputArgs;
    }
}
