/*
 * Stores download records in one SQLite table and reads them back through a single shared
 * instance. init must run first: it opens the database that every call uses and starts the one
 * background thread that post feeds, so the async calls run one at a time in the order they were
 * posted. Each change made through updateValues also stamps lastmod with the current time, which
 * queryAll returns as each record's date. After uninit, posted work is dropped, while the direct
 * calls keep using the opened database.
 */
package com.galvano.download_refactor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.galvano.download_refactor.DownloadDatabase;
import com.galvano.download_refactor.DownloadErrorCodes;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the download records. The calls that take a callback run on the provider's own thread and
 * answer there, or on the Handler given; the others run on the calling thread.
 */
public class DownloadProvider {

    public interface UpdateDownloadStatusCallback {
        void onStatusUpdated(boolean result, long id, int status);
    }

    public interface UpdateDownloadCallback {
        void onUpdated(boolean result, long id);
    }

    public interface QueryDownloadListsCallback {
        void onQueried(ArrayList<DownloadInfo> list);
    }

    public interface InsertDownloadCallback {
        void onInserted(long id);
    }

    private static final String TABLE = "downloads";
    private static DownloadProvider instance;

    /**
     * Set by init and never cleared; the direct calls need init to have run first, or they fail on
     * a null database.
     */
    private SQLiteDatabase db;
    private HandlerThread thread;
    private Handler handler;

    public static synchronized DownloadProvider getInstance() {
        if (instance == null) {
            instance = new DownloadProvider();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        db = DownloadDatabase.open(context);
        // Only a missing thread is created, so calling init twice reopens the database but keeps
        // one thread and its queued work.
        if (thread == null) {
            thread = new HandlerThread("download_provider");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized void uninit() {
        if (thread != null) {
            // quitSafely lets the messages already due run and then stops; clearing handler makes
            // later post calls drop their work instead of posting to a finished looper.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    /**
     * Synchronized with init and uninit so handler cannot change under the check; with no handler,
     * before init or after uninit, the work is dropped silently and its callback never fires.
     */
    private synchronized void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * With a null target the result is delivered at once on the current thread, which for the
     * async calls is the provider thread.
     */
    private static void answer(Handler target, Runnable runnable) {
        if (target != null) {
            target.post(runnable);
        } else {
            runnable.run();
        }
    }

    private static String[] idArgs(long id) {
        return new String[] { String.valueOf(id) };
    }

    public void updateStatusAsync(final long id, final int status, final UpdateDownloadStatusCallback callback,
                                  final Handler target) {
        post(new Runnable() {
            @Override
            public void run() {
                final boolean result = updateStatus(id, status);
                if (callback != null) {
                    answer(target, new Runnable() {
                        @Override
                        public void run() {
                            callback.onStatusUpdated(result, id, status);
                        }
                    });
                }
            }
        });
    }

    public boolean updateStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return updateValues(id, values);
    }

    public boolean updateValues(long id, ContentValues values) {
        // Adds lastmod to the caller's ContentValues, so that object is changed by this call; the
        // result is true only when at least one row with this id was updated, so an unknown id
        // gives false.
        values.put("lastmod", System.currentTimeMillis());
        return db.update(TABLE, values, "_id = ?", idArgs(id)) > 0;
    }

    public void updateDownload(final long id, final ContentValues values, final UpdateDownloadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // Unlike updateStatusAsync, this callback is always called on the provider thread
                // itself.
                boolean result = updateValues(id, values);
                if (callback != null) {
                    callback.onUpdated(result, id);
                }
            }
        });
    }

    public void clearTaskControl(long id) {
        ContentValues values = new ContentValues();
        values.put("control", 0);
        updateValues(id, values);
    }

    /**
     * Runs the work on the provider's thread, after the calls queued before it.
     */
    public void updateTasks(Runnable runnable) {
        post(runnable);
    }

    /**
     * Loads the stored record into the task. An unknown id leaves the task as it is.
     */
    public void updateTask(long id, DownloadTask task) {
        // Runs on the calling thread; getColumnIndexOrThrow throws IllegalArgumentException if the
        // table lacks any of these columns.
        Cursor cursor = db.query(TABLE, null, "_id = ?", idArgs(id), null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // taskId is set only when a row was found, so for an unknown id the task keeps its
                // earlier values, taskId included.
                task.taskId = id;
                task.url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                task.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file"));
                task.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                task.control = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
                task.downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
                task.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
                task.downloadTime = cursor.getLong(cursor.getColumnIndexOrThrow("download_time"));
                task.numFailed = cursor.getInt(cursor.getColumnIndexOrThrow("numfailed"));
                task.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                task.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
                task.referer = cursor.getString(cursor.getColumnIndexOrThrow("referer"));
                task.headers = cursor.getString(cursor.getColumnIndexOrThrow("headers"));
                task.allowedNetworkTypes = cursor.getInt(cursor.getColumnIndexOrThrow("allowed_network_types"));
                task.virusStatus = cursor.getInt(cursor.getColumnIndexOrThrow("viruscheck"));
            }
        } finally {
            cursor.close();
        }
    }

    public void deleteRecord(long id) {
        // Runs on the calling thread; an unknown id deletes nothing and raises no error.
        db.delete(TABLE, "_id = ?", idArgs(id));
    }

    public void setTaskName(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("title", name);
        updateValues(id, values);
    }

    /**
     * Points the records of a file that was moved or renamed at its new path.
     */
    public void updatePath(String oldPath, String newPath) {
        // Matches by path, not by id, so every record holding oldPath is changed; lastmod stays as
        // it was because updateValues is not used here.
        ContentValues values = new ContentValues();
        values.put("file", newPath);
        db.update(TABLE, values, "file = ?", new String[] { oldPath });
    }

    public void queryDownloadLists(QueryDownloadListsCallback callback) {
        queryDownloadLists(callback, null);
    }

    /**
     * callback is called without a null check, so it must be given; with target null the list is
     * delivered on the provider thread.
     */
    public void queryDownloadLists(final QueryDownloadListsCallback callback, final Handler target) {
        post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<DownloadInfo> list = queryAll();
                answer(target, new Runnable() {
                    @Override
                    public void run() {
                        callback.onQueried(list);
                    }
                });
            }
        });
    }

    private ArrayList<DownloadInfo> queryAll() {
        ArrayList<DownloadInfo> list = new ArrayList<>();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                // The stored status is not copied as it is: info.status and info.reason are both
                // derived from it through DownloadErrorCodes.
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                info.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                info.status = DownloadErrorCodes.toErrorGroup(status);
                info.reason = DownloadErrorCodes.toErrorCode(status);
                info.url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                info.path = cursor.getString(cursor.getColumnIndexOrThrow("file"));
                info.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                info.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
                info.currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
                info.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
                info.virusStatus = cursor.getInt(cursor.getColumnIndexOrThrow("viruscheck"));
                // lastmod holds the milliseconds written by updateValues or insertDownload, so the
                // date is the time of the last change made through them.
                info.date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")));
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The http_header_N values of a Request are kept together, one header a line.
     */
    public void insertDownload(final ContentValues values, final InsertDownloadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                ContentValues row = new ContentValues();
                StringBuilder headers = new StringBuilder();
                // Header entries are joined in the order values yields them, each followed by a
                // newline: for two headers a and b the column gets "a\nb\n", and with none it gets
                // an empty string.
                for (Iterator<Map.Entry<String, Object>> it = values.valueSet().iterator(); it.hasNext();) {
                    Map.Entry<String, Object> entry = it.next();
                    if (entry.getKey().startsWith("http_header_")) {
                        headers.append(entry.getValue()).append('\n');
                    } else {
                        // Every other key is copied as a column of the same name into a new row,
                        // so the caller's ContentValues is left unchanged.
                        putValue(row, entry.getKey(), entry.getValue());
                    }
                }
                row.put("headers", headers.toString());
                row.put("lastmod", System.currentTimeMillis());
                // insert returns -1 when the row cannot be written, and that -1 is what the
                // callback receives, on the provider thread.
                long id = db.insert(TABLE, null, row);
                if (callback != null) {
                    callback.onInserted(id);
                }
            }
        });
    }

    /**
     * Booleans, Integers and Longs keep their type; any other non-null value is stored as its
     * toString text, and a null value is skipped so that column is left out of the insert.
     */
    private static void putValue(ContentValues row, String key, Object value) {
        if (value instanceof Boolean) {
            row.put(key, (Boolean) value);
        } else if (value instanceof Integer) {
            row.put(key, (Integer) value);
        } else if (value instanceof Long) {
            row.put(key, (Long) value);
        } else if (value != null) {
            row.put(key, value.toString());
        }
    }
}
