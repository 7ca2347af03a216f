/*
 * Connects the private album's content provider, the system MediaStore and the download service.
 * Files are added to the album tables: images with their EXIF rotation, videos with a duration and
 * a generated JPEG thumbnail row. They are looked up by their _data path, updated or deleted, and
 * a change to a file the download service tracks is copied onto its task, matched by path.
 * queryUri and queryFirstRow pass the first row at a URI to a callback, which queryDataPath uses
 * to turn an album URI into a file path. One static DownloadCompleteCallback is told after each
 * add made without a folder.
 */
package com.galvano.browser.privatealbum.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dralelix.support.base.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.utils.VideoCacheManager;
import com.galvano.browser.privatealbum.AlbumActivity;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.log.DebugLog;
import com.galvano.download_refactor.DownloadService;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;
import kk.cc.antivirus.common.utils.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Holds one listener at a time: setting a new one replaces the old one, and null turns
     * notification off.
     */
    private static ImageUtils.DownloadCompleteCallback downloadCompleteCallback = null;
    /**
     * Removes only the system MediaStore row with this _id, from the video or the image table; the
     * album provider is not touched.
     */
    public static void deleteMediaById(Context context, int mediaId, boolean isVideo) {
        ContentResolver cr = context.getContentResolver();
        Uri uri;
        if(isVideo) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        cr.delete(uri, "_id=?", new String[]{String.valueOf(mediaId)});
    }

    /**
     * The steps run in order. The _data path is read from the album row before anything is
     * deleted, because once the row is gone the path can't be found. Then the file is deleted,
     * then the album row, then the MediaStore row with that path, and last any download task with
     * that path. If no path is found, the method returns right after the file step.
     */
    public static void deletePrivateFile(Context context, Uri uri) {
        Log.d("ImageUtils", "delete private " + uri);
        final String datePath = queryDataPath(context, uri);
        FileUtils.deleteFile(queryDataPath(context, uri));

        if(TextUtils.isEmpty(datePath)) return;
        if(uri.getLastPathSegment() != null) {
            try {
                ContentResolver cr = context.getContentResolver();
                // The URI text picks the table, tested in this order: "videoThumbnails", then
                // "videos", otherwise images. The last path segment is the row _id, so
                // .../videos/42 deletes album video 42 and the system video row with the same file
                // path.
                if (com.galvano.browser.privatealbum.utils.StringUtils.contains(uri.toString(), "videoThumbnails")) {
                    cr.delete(AlbumContract.VideoThumbnails.CONTENT_URI, "_id=?", new String[]{uri.getLastPathSegment()});
                } else if (com.galvano.browser.privatealbum.utils.StringUtils.contains(uri.toString(), "videos")) {
                    cr.delete(AlbumContract.Videos.CONTENT_URI, "_id=?", new String[]{ uri.getLastPathSegment() });
                    if(!StringUtils.isEmpty(datePath)) {
                        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data =?", new String[]{datePath});
                    }
                } else {
                    cr.delete(AlbumContract.Images.CONTENT_URI, "_id=?", new String[]{uri.getLastPathSegment()});

                    if(!StringUtils.isEmpty(datePath)) {
                        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data =?", new String[]{datePath});
                    }
                }
            } catch (Exception e) {
                // Provider failures are only logged, so the download-task cleanup below still
                // runs.
                DebugLog.log("ImageUtils", "delete exception: " + e.toString());
            }
        }
        // 将XPDownloader中对应的下载项也一并删除
        if(DownloadService.isInitialized()) {
            long taskId = DownloadService.getInstance().getIdByPath(datePath);
            // -1 means no download task uses this path.
            if(taskId != -1) {
                DownloadService.getInstance().deleteDownloads(new long[]{taskId}, true);
            }
        }
    }

    public static void updatePrivateFile(Context context, Uri uri, ContentValues contentValues) {
        // The path is read before the update, so getIdByPath below looks up the task by the old
        // path.
        String datePath = queryDataPath(context, uri);
        if(uri.getLastPathSegment() != null) {
            if(com.galvano.browser.privatealbum.utils.StringUtils.contains(uri.toString(), "videos")) {
                ContentResolver cr = context.getContentResolver();
                // Only video URIs are updated; for other URIs the album row is left alone, but the
                // task update below still runs.
                cr.update(AlbumContract.Videos.CONTENT_URI, contentValues, "_id=?", new String[]{ uri.getLastPathSegment() });
            }
        }

        // 通知XPDownloader
        if(DownloadService.isInitialized()) {
            long taskId = DownloadService.getInstance().getIdByPath(datePath);
            if(taskId != -1) {
                // When a task matches, contentValues must hold _data, or get returns null and
                // toString throws. For example, _data "/x/clip.mp4" gives the task name
                // "clip.mp4", and the task path becomes "/x/clip.mp4".
                String oriPath = contentValues.get("_data").toString();
                String displayName = new File(oriPath).getName();
                if(!TextUtils.isEmpty(displayName)) {
                    sendModifyNotification(taskId, displayName);
                    DownloadService.getInstance().setTaskName(taskId, displayName);

                    DownloadService.getInstance().setTaskPath(taskId, oriPath);
                    // Posts an Event with code 3 only after the task's name and path are both
                    // updated.
                    RxBus.getInstance().post(new Event(3));
                }
            }
        }

    }

    /**
     * Repoints only the download task's path; the file and all provider rows are left alone. The
     * name sent is the old path's last segment, so "/a/b/old.mp4" gives "old.mp4".
     */
    public static void renameMediaPath(String oriPath, String newPath) {
        // 通知XPDownloader
        if(DownloadService.isInitialized()) {
            long taskId = DownloadService.getInstance().getIdByPath(oriPath);
            if(taskId != -1) {
                String displayName = Uri.parse(oriPath).getLastPathSegment();
                if(!TextUtils.isEmpty(displayName)) {
                    sendModifyNotification(taskId, displayName);
                    DownloadService.getInstance().setTaskPath(taskId, newPath);
                }
            }
        }
    }

    // 通知XPDownloader文件名已修改
    private static void sendModifyNotification(long taskId, String dispalyName) {
        // Starts KBrowserService with action "modify_notification" and the task id in "put_value".
        // It uses the application context from BrowserActivity.getInstance(), so that activity
        // instance must exist when this runs.
        Intent intent = new Intent("modify_notification");
        BrowserActivity mainActivity = BrowserActivity.getInstance();
        Context context = mainActivity.getApplicationContext();
        intent.setComponent(new ComponentName(context, KBrowserService.class));
        intent.putExtra("put_value", taskId);
        context.startService(intent);
    }



    public static String queryDataPath(Context context, Uri uri) {
        // A one-element array carries the value out of the anonymous callback, because a lambda or
        // inner class can't assign to a local variable. The result is null when the query fails or
        // finds no row.
        final String[] result = new String[]{null};
        queryUri(context, uri, new String[]{"_data"}, new ImageUtils.ContentResolverQueryCallback() {
            @Override
            public void onRow(Cursor cursor) {
                result[0] = cursor.getString(0);
            }
        });
        return result[0];
    }

    public static void addImage(Context context, String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        // The orientation is stored in clockwise degrees from getExifRotation, for example 90 for
        // a photo taken in portrait that is stored sideways.
        values.put("orientation", Integer.valueOf(getExifRotation(path)));
        ContentResolver cr = context.getContentResolver();
        cr.insert(AlbumContract.Images.CONTENT_URI, values);
        if (downloadCompleteCallback != null) {
            downloadCompleteCallback.onComplete();
        }
    }

    /**
     * Registers an image of a gallery folder in the album provider under that folder's row, with
     * its EXIF rotation.
     */
    public static void addFolderImage(Context context, String path, int folderId) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("orientation", Integer.valueOf(getExifRotation(path)));
        values.put("folder_id", Integer.valueOf(folderId));
        context.getContentResolver().insert(AlbumContract.Images.CONTENT_URI, values);
    }

    public static void setDownloadCompleteCallback(ImageUtils.DownloadCompleteCallback callback) {
        downloadCompleteCallback = callback;
    }

    public static void addVideo(Context context, String path, int status) {
        addVideo(context, path, status, null);
    }

    /**
     * Registers a video of a gallery folder under that folder's row, as not yet played.
     */
    public static void addFolderVideo(Context context, String path, int folderId) {
        addVideo(context, path, VideoCacheManager.STATE_UNPLAYED, folderId);
    }

    /**
     * With a folderId the row goes under that folder and the completion listener is not told, as
     * for a gallery folder's image.
     */
    private static void addVideo(Context context, String path, int status, Integer folderId) {
        // Adding from any process other than the main one throws instead of adding.
        if (!NetworkUtils.isMainProcess()) {
            throw new RuntimeException("Not UI Process add files");
        } else {
            ContentValues values = new ContentValues();
            // The duration is -1 when it can't be read; see getVideoDuration.
            int duration = getVideoDuration(path);
            // The thumbnail cache is prepared before its path is asked for.
            VideoCacheManager.getInstance().prepare();
            String thumbPath = VideoCacheManager.getInstance().getThumbPath(path);
            // The thumbnail file is written and its row inserted first, so that the video row can
            // store that row's URI in thumb_url.
            createVideoThumbnail(path, thumbPath);
            ContentValues thumb = new ContentValues();
            thumb.put("_data", thumbPath);
            ContentResolver cr = context.getContentResolver();
            Uri thumbUri = cr.insert(AlbumContract.VideoThumbnails.CONTENT_URI, thumb);
            values.put("duration", Integer.valueOf(duration));
            values.put("thumb_url", thumbUri.toString());
            values.put("_data", path);
            values.put("orientation", Integer.valueOf(getFileOrientation(path)));
            // A status other than unplayed or played leaves is_video_played out of the row.
            if (status == VideoCacheManager.STATE_UNPLAYED) {
                values.put("is_video_played", 0);
            } else if (status == VideoCacheManager.STATE_PLAYED) {
                values.put("is_video_played", 1);
            }
            // Every new video starts at play position 0.
            values.put("video_played_time", 0);
            if (folderId != null) {
                values.put("folder_id", folderId);
            }
            cr.insert(AlbumContract.Videos.CONTENT_URI, values);
            if (folderId == null && downloadCompleteCallback != null) {
                downloadCompleteCallback.onComplete();
            }

        }
    }

    /**
     * Returns milliseconds from the retriever's duration key. Any RuntimeException gives -1,
     * including the NumberFormatException from Integer.valueOf(null) when the key is missing.
     * release() runs in every case, and its own errors are swallowed.
     */
    private static int getVideoDuration(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            return Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                mmr.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static void createVideoThumbnail(String filePath, String thumbPath) {
        File f = new File(thumbPath);
        // When a file already exists at thumbPath, it is reused and nothing is generated.
        if (!f.exists()) {
            // Grabs a MINI_KIND frame and saves it as JPEG at quality 100. Write errors are only
            // printed, and the bitmap is recycled whether or not the write worked.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (null != bitmap) {
                try {
                    FileOutputStream fos = new FileOutputStream(thumbPath);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } else {
                Log.d("ImageUtils", "create video thumb failed.");
            }
        }
    }


    public static boolean existsInPrivate(Context context, String filePath, int type) {
        try {
            Cursor cursor = null;
            // Type 1 checks the album image table and type 2 the video table; any other value
            // returns false. A hit is any row whose _data equals filePath exactly, and query
            // errors also give false.
            if(type == 1) {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(AlbumContract.Images.CONTENT_URI,
                        null,
                        "_data=?",
                        new String[]{filePath},
                        null);
            } else if(type == 2) {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(AlbumContract.Videos.CONTENT_URI,
                        null,
                        "_data=?",
                        new String[]{filePath},
                        null);
            }
            if (cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void queryUri(Context context, Uri uri, String[] selectColumns, ImageUtils.ContentResolverQueryCallback callback) {
        ContentResolver resolver = context.getContentResolver();
        queryFirstRow(resolver, uri, selectColumns, callback);
    }

    /**
     * Only the first row is passed to the callback, with the cursor on it. Errors from the query
     * or the callback are swallowed, and the cursor is closed in every case.
     */
    private static void queryFirstRow(ContentResolver resolver, Uri uri, String[] columns, ImageUtils.ContentResolverQueryCallback callback) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, columns, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                callback.onRow(cursor);
            }
        } catch (Exception e) {
            // 查询失败时忽略
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int getRecentCaptureId(Context context) {
        int mediaType =
                AlbumActivity.getMediaType() == 2 ? 1 : 0;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{"_id", "_data", "datetaken"};
        Uri uri = mediaType != 0?
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI:
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Rows are sorted by _id, newest first. The top row counts only if datetaken is less than
        // 5000 ms before now: taken at now-3000 returns its _id, at now-6000 returns 0. No row
        // also gives 0.
        Cursor cursor = resolver.query(uri, projection, null, null, "_id DESC");
        if (cursor != null && cursor.moveToNext()) {
            int mediaId = cursor.getInt(0);
            String displayName = cursor.getString(1);
            long dateTaken = cursor.getLong(2);
            long currentTimeMillis = System.currentTimeMillis();
            cursor.close();
            cursor = null;
            Log.d("ImageUtils", "last image is " + displayName + ", taken time:" + dateTaken + ", current time:" + currentTimeMillis);
            if (currentTimeMillis - dateTaken < 5000L) {
                return mediaId;
            }
        }
        if (cursor != null)
            cursor.close();
        return 0;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90, 180 and 270 give 90, 180 and
     * 270. Normal, flipped or transposed values, a missing tag and an unreadable file all give 0.
     */
    private static int getExifRotation(String filePath) {
        int rotate = 0;
        try {
            ExifInterface exifR = new ExifInterface(filePath);
            switch (exifR.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return rotate;
    }

    /**
     * 获取隐私相册文件信息
     */
    public static ThumbnailInfo getPrivateFileInfo(Context context, String srcFilePath) {
        // The table follows AlbumActivity.getMediaType(): 2 selects album videos, anything else
        // album images. The column indexes read below follow the order of each projection, so
        // changing a projection means changing the indexes.
        int mediaType = AlbumActivity.getMediaType() == 2?1:0;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        if (mediaType != 0) {
            String[] projection = new String[]{"_id", "orientation", "thumb_url", "duration", "is_video_played", "video_played_time"};
            cursor = resolver.query(AlbumContract.Videos.CONTENT_URI, projection, "_data=?", new String[]{srcFilePath}, null);
        } else {
            String[] projection = new String[]{"_id", "orientation"};
            cursor = resolver.query(AlbumContract.Images.CONTENT_URI, projection, "_data=?", new String[]{srcFilePath}, null);
        }

        if (cursor != null && cursor.moveToNext()) {
            // For a video, filePath is the album row URI (for example .../42 for _id 42) and
            // thumbUrl is the stored thumbnail URI. For an image, both are the row URI. dataPath
            // always keeps the path it was looked up by. If no row matches, the method returns
            // null.
            ThumbnailInfo frameData = new ThumbnailInfo();
            int mediaId = cursor.getInt(0);
            int orientation = cursor.getInt(1);
            if (mediaType != 0) {
                // 是视频
                String uri = AlbumContract.Videos.CONTENT_URI + "/" + mediaId;
                String thumbUrl = cursor.getString(2);
                int duration = cursor.getInt(3);
                int videoPlayed = cursor.getInt(4);
                int videoPlayedTime = cursor.getInt(5);
                frameData.setFilePath(uri);
                frameData.setThumbUrl(thumbUrl);
                frameData.setOrientation(orientation);
                frameData.setDuration(duration);
                frameData.setVideoPlayed(videoPlayed);
                frameData.setVideoPlayedTime(videoPlayedTime);
                frameData.setDataPath(srcFilePath);
                frameData.setType(2);
            } else {
                // 是图片
                String uri = AlbumContract.Images.CONTENT_URI + "/" + mediaId;
                frameData.setFilePath(uri);
                frameData.setOrientation(orientation);
                frameData.setThumbUrl(uri);
                frameData.setDataPath(srcFilePath);
                frameData.setType(1);
            }
            cursor.close();
            return frameData;
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static int getFileOrientation(String filePath) {
        // Always 0, so every video row is stored with orientation 0.
        return 0;
    }

    public interface DownloadCompleteCallback {
        void onComplete();
    }

    public interface ContentResolverQueryCallback {
        /**
         * Runs at most once per query, with the cursor on the first row. The cursor is closed once
         * the callback returns, so it must not be kept.
         */
        void onRow(Cursor cursor);
    }

    /**
     * The options with a step that turns each decoded image clockwise by degrees (0 leaves them
     * as they are), for items whose stored orientation says how they were taken.
     */
    public static DisplayImageOptions withRotation(DisplayImageOptions options, final int degrees) {
        // Any multiple of 360, including 0 and -360, returns the same options object. Otherwise
        // the options are copied and a pre-processor rotates each bitmap through a filtered
        // matrix; 90 turns a 400x300 image into 300x400.
        if (degrees % 360 == 0) {
            return options;
        }
        return new DisplayImageOptions.Builder().cloneFrom(options).preProcessor(new BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }).build();
    }
}
