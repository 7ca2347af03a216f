/*
 * Names the provider authority, the database file and version, the four table names, and each
 * table's columns and content URI, for use by the provider and the database helper. Each
 * CONTENT_URI is the authority followed by its table name, which is the whole-table path the
 * provider's URI matcher accepts.
 */
package com.galvano.browser.privatealbum.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class AlbumContract {

    public static final String AUTHORITY = "com.privacy.fast.xpdownloader.privatealbumprovider";

    public static final String TABLE_IMAGES = "images";
    public static final String TABLE_FOLDERS = "folders";
    public static final String TABLE_VIDEOTHUMBNAILS = "videoThumbnails";
    public static final String TABLE_VIDEOS = "videos";
    /**
     * Passed to DatabaseHelper as the schema version; its upgrade step adds the video play columns
     * to databases older than 3.
     */
    public static final int DB_VERSION = 3;
    public static final String DB_NAME = "private_album.db";

    public static final class Images implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.privacy.fast.xpdownloader.privatealbumprovider/images");

        public static final String COLUMN_DATA = "_data";
        public static final String COLUMN_ORIENTATION = "orientation";
        public static final String COLUMN_FOLDER_ID = "folder_id";
    }

    public static final class Folders implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.privacy.fast.xpdownloader.privatealbumprovider/folders");
        public static final String COLUMN_NAME = "name";
    }

    public static final class Videos implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.privacy.fast.xpdownloader.privatealbumprovider/videos");

        public static final String COLUMN_ORIENTATION = "orientation";
        public static final String COLUMN_THUMB_URL = "thumb_url";
        public static final String COLUMN_DATA = "_data";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_FOLDER_ID = "folder_id";
        /**
         * Created as INTEGER; rows that existed before version 3 get 1 here and 0 in the play time
         * column.
         */
        public static final String COLUMN_IS_VIDEO_PLAYED = "is_video_played";
        public static final String COLUMN_PLAY_TIME = "video_played_time";
    }

    public static final class VideoThumbnails implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.privacy.fast.xpdownloader.privatealbumprovider/videoThumbnails");

        public static final String COLUMN_DATA = "_data";
    }
}
