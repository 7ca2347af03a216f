/*
 * Decides where downloads and album files live, and moves them there. initStorage reads the saved
 * download folder and folder list from BrowserSettings. It moves older folders to their current
 * places, asks the media scanner to index their files, and keeps the chosen root and list in
 * static fields that getCurrentRoot, getRootList and useHiddenDirectory load lazily. A successful
 * directory move rewrites matching paths and folder names in the album provider, then posts an
 * AlbumDataManager reset to the main thread. The file helpers log exceptions and return a boolean
 * instead.
 */
package com.galvano.browser.privatealbum.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.KApplication;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.FileNameGenerator;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.download_refactor.DownloadDirectory;
import com.galvano.download_refactor.StorageChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class StorageHelper {

    /**
     * Empty or null until initStorage runs; getCurrentRoot and getRootList treat that as the sign
     * that initialisation is still needed.
     */
    private static String currentRoot;
    /**
     * The list object initStorage got from settings, which useHiddenDirectory appends to;
     * getRootList hands it out directly.
     */
    private static List<String> rootList;
    private static Handler mainHandler = null;

    static {
        // Bound to the main looper, so posted resets run on the main thread whatever thread moved
        // a directory.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void initStorage() {

        String rootPath = BrowserSettings.getInstance().getDownloadFolder();
        List<String> rootList = BrowserSettings.getInstance().getDownloadFolderList();
        Context context = KApplication.getInstance().getApplicationContext();

        String externalHiddenXPDownloaderDir = PathUtils.getExternalHiddenXPDownloaderDir();
        String hiddenXPDownloaderDir = PathUtils.getHiddenXPDownloaderDir();
        String privateAlbumDir = PathUtils.getPrivateAlbumDir();

        // A saved root that no longer exists counts as unset, which leads into the migration
        // below.
        if (!rootPath.isEmpty() && !pathExists(rootPath)) {
            rootPath = "";
        }

        // Runs once: the first time, a root equal to one of the built-in folders is dropped along
        // with the saved list, so both are rebuilt below; the flag then stays set.
        if (!BrowserSettings.getInstance().isInitDownloadFolder()
                && isKnownRoot(rootPath)) {
            BrowserSettings.getInstance().setInitDownloadFolder(true);
            rootPath = "";
            rootList.clear();
        }

        // The moves run before the .nomedia deletes and the scans, so the scanner sees the files
        // at their new paths; each move does nothing when its source is missing.
        if (rootPath.isEmpty()) {
            // move the old folders to their hidden places
            moveDirectory(PathUtils.getExternalXPDownloaderDir(),
                    PathUtils.getExternalHiddenXPDownloaderDir());
            moveDirectory(PathUtils.getXPDownloaderDir(),
                    PathUtils.getHiddenXPDownloaderDir());
            moveDirectory(PathUtils.getPrivateAlbumHiddenDir(),
                    PathUtils.getPrivateAlbumDir());

            // Android's media scanner skips folders holding .nomedia, so removing it lets the
            // scans below index these files.
            deleteFile(PathUtils.getExternalHiddenXPDownloaderDir() + File.separator + ".nomedia");
            deleteFile(PathUtils.getHiddenXPDownloaderDir() + File.separator + ".nomedia");
            deleteFile(PathUtils.getPrivateAlbumDir() + File.separator + ".nomedia");

            scanMediaDir(context, PathUtils.getExternalHiddenXPDownloaderDir());
            scanMediaDir(context, PathUtils.getHiddenXPDownloaderDir());
            scanMediaDir(context, PathUtils.getPrivateAlbumDir());

            // The internal or the external hidden folder is chosen from the setting, created if
            // needed, and then saved as the root.
            String downloadFolder = BrowserSettings.getInstance().isDownloadLocationInternal() ? hiddenXPDownloaderDir
                    : externalHiddenXPDownloaderDir;

            if (!pathExists(downloadFolder)) {
                createDirectory(downloadFolder);
            }

            rootPath = downloadFolder;
            BrowserSettings.getInstance().setDownloadFolder(rootPath);
        }


        // Lists only the folders that exist now, in this fixed order; if none exist, the empty
        // list is saved as it is.
        if (rootList.isEmpty()) {
            if (pathExists(externalHiddenXPDownloaderDir)) {
                rootList.add(externalHiddenXPDownloaderDir);
            }

            if (pathExists(hiddenXPDownloaderDir)) {
                rootList.add(hiddenXPDownloaderDir);
            }

            if (pathExists(privateAlbumDir)) {
                rootList.add(privateAlbumDir);
            }

            BrowserSettings.getInstance().setDownloadFolderList(rootList);
        }

        currentRoot = rootPath;
        StorageHelper.rootList = rootList;
    }

    /**
     * Exact string comparison, so a path that differs only by a trailing separator is not known.
     */
    private static boolean isKnownRoot(String root) {
        return root.equals(PathUtils.getExternalXPDownloaderDir()) ||
                root.equals(PathUtils.getExternalHiddenXPDownloaderDir()) ||
                root.equals(PathUtils.getXPDownloaderDir()) ||
                root.equals(PathUtils.getHiddenXPDownloaderDir()) ||
                root.equals(PathUtils.getPrivateAlbumHiddenDir()) ||
                root.equals(PathUtils.getPrivateAlbumDir());
    }

    public static String getCurrentRoot() {
        if (TextUtils.isEmpty(currentRoot)) {
            initStorage();
        }

        return currentRoot;
    }

    /**
     * Lazy init keys on currentRoot, as in getCurrentRoot, and the live list is returned.
     */
    public static List<String> getRootList() {
        if (TextUtils.isEmpty(currentRoot)) {
            initStorage();
        }
        return rootList;
    }

    /**
     * Makes the .XPDownloader folder under this root the current download root, creating it if
     * needed; returns false only when it is absent and cannot be created.
     */
    public static boolean useHiddenDirectory(String root) {
        if (rootList == null) {
            initStorage();
        }

        Context context = KApplication.getInstance().getApplicationContext();

        // new place for hidden dir
        String fileName = getFileName(root);
        // For root /s/Foo the folder is /s/Foo/.XPDownloader. A root already ending in
        // .XPDownloader or ..XPDownloader is cut back to its parent first, so /s/Foo/.XPDownloader
        // gives the same result.
        if (fileName.equals("..XPDownloader") ||
                fileName.equals(".XPDownloader")) {
            root = getParentPath(root);
        }
        String dirHPath = root + File.separator + ".XPDownloader";

        // old place containing ..XPDownloader files
        String placeToMoveFrom = root + File.separator + "..XPDownloader";

        // move file to new hidden place
        moveDirectory(placeToMoveFrom, dirHPath);

        if (!pathExists(dirHPath) && !createDirectory(dirHPath)) {
            return false;
        }

        deleteFile(dirHPath + File.separator + ".nomedia");
        // add files from new hidden place
        scanMediaDir(context, dirHPath);

        // The folder is saved as root, and it joins the root list only when absent, so repeated
        // calls do not grow the list.
        currentRoot = dirHPath;
        BrowserSettings.getInstance().setDownloadFolder(currentRoot);

        if (!rootList.contains(currentRoot)) {
            rootList.add(dirHPath);
            BrowserSettings.getInstance().setDownloadFolderList(rootList);
        }

        return true;
    }

    public static boolean hasStorageRoot() {
        // True when the download directory lookup gives a non-empty string.
        return !DownloadDirectory.getDownloadDirectory(BrowserApp.getAppContext(), false).equals("");
    }

    /**
     * Example: with root /s/dl, both /s/dl and /s/dl/a.jpg are inside, while /s/dl2/a.jpg is
     * outside, because the prefix checked is /s/dl/.
     */
    public static boolean isOutsideRoot(String path) {
        String rootPath =
                DownloadDirectory.getDownloadDirectory(BrowserApp.getAppContext(), true);
        // A null path counts as inside. A path counts as inside only when it equals the root or
        // lies below it.
        return path != null && !path.equals(rootPath)
                && !path.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator);
    }

    /**
     * A null path gives an empty name; otherwise File.getName, the part after the last separator.
     */
    public static String getFileName(String path) {
        String fileName = "";
        if (path != null) {
            File file = new File(path);
            fileName = file.getName();
        }

        return fileName;
    }

    /**
     * A null path gives an empty string; a path without a parent, such as a.jpg, gives null from
     * File.getParent.
     */
    public static String getParentPath(String path) {
        String parent = "";
        if (path != null) {
            File file = new File(path);
            parent = file.getParent();
        }

        return parent;
    }

    /**
     * Sends one scan request per direct child; an unreadable or missing folder sends none.
     */
    private static void scanMediaDir(Context context, String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                sendMediaScan(context, file.getPath());
            }
        }
    }

    /**
     * The broadcast returns at once, and the media scanner indexes the file later.
     */
    private static void sendMediaScan(Context context, String path) {
        Uri uriFile = Uri.fromFile(new File(path));
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriFile);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Selects rows whose data column starts with from. For each row it points the data column at
     * the same file name under the fixed placeholder directory, then deletes that row by id,
     * updating before deleting.
     */
    private static void updateMediaPaths(Context context, String from, Uri uri, String idColName, String dataColName) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        String placeholder = "/xxxxxxxxxxxxxxxxxxxxxxxxxxx";

        try {
            String[] projection = new String[]{idColName, dataColName};
            String where = dataColName + " LIKE ?";
            String[] args = new String[] { from + "%" };
            cursor = resolver.query(
                uri,
                projection,
                where,
                args,
                null
            );

            while (cursor != null && cursor.moveToNext()) {
                int columnID = cursor.getColumnIndex(idColName);
                int columnPath = cursor.getColumnIndex(dataColName);

                int id = cursor.getInt(columnID);
                String path = cursor.getString(columnPath);
                String newPath = placeholder + File.separator + getFileName(path);

                ContentValues values = new ContentValues();
                values.put(dataColName, newPath);

                where = idColName + " = ?";
                String[] updateArgs = new String[] { Integer.toString(id) };
                resolver.update(uri, values, where, updateArgs);
                resolver.delete(uri, where, updateArgs);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs the same pass over the external MediaStore image and video tables, both keyed by _id
     * and _data.
     */
    private static void removeMediaRecords(Context context, String from) {
        updateMediaPaths(context, from, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", "_data");
        updateMediaPaths(context, from, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", "_data");
    }

    /**
     * Provider paths and folder names change only after the files have moved, and the reset is
     * posted after those updates, so the reload reads the new paths. A failed move leaves the
     * provider untouched and posts nothing.
     */
    private static boolean moveDirectory(String source, String dest) {

        boolean result = renameDirectory(source, dest);

        if (result) {
            updatePathsInDb(source, dest, AlbumContract.Images.CONTENT_URI, "_id", "_data");
            updatePathsInDb(source, dest, AlbumContract.Videos.CONTENT_URI, "_id", "_data");
            // Matches folder rows whose name equals the full source path string.
            updateFolderName(source, dest);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlbumDataManager dataManager = AlbumDataManager.getInstance();
                    // reset is synchronized, so it waits for any reload running on another thread.
                    dataManager.reset();
                }
            });
        }

        return result;
    }

    /**
     * LIKE matches every _data starting with from. The new path keeps the part after from, so
     * "from/sub/a.jpg" becomes "to/sub/a.jpg".
     */
    private static void updatePathsInDb(String from, String to, Uri uri, String idColName, String dataColName) {

        Context context = KApplication.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            String[] projection = new String[]{idColName, dataColName};
            String where = dataColName + " LIKE ?";
            String[] args = new String[] { from + "%" };
            cursor = resolver.query(
                uri,
                projection,
                where,
                args,
                null
            );

            while (cursor != null && cursor.moveToNext()) {
                int columnID = cursor.getColumnIndex(idColName);
                int columnPath = cursor.getColumnIndex(dataColName);

                int id = cursor.getInt(columnID);
                String path = cursor.getString(columnPath);
                // Relies on each matched path starting with from, which the LIKE prefix gives;
                // rows are updated one id at a time.
                String newPath = to + path.substring(from.length());

                ContentValues values = new ContentValues();
                values.put(dataColName, newPath);

                where = idColName + " = ?";
                String[] updateArgs = new String[] { Integer.toString(id) };
                resolver.update(uri, values, where, updateArgs);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Renames every folder row whose name equals nameFrom exactly; with no match, nothing changes.
     */
    private static void updateFolderName(String nameFrom, String nameTo) {
        Context context = KApplication.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            String[] projection = new String[]{"_id", "name"};
            String where = "name = ?";
            String[] args = new String[] { nameFrom };
            cursor = resolver.query(
                AlbumContract.Folders.CONTENT_URI,
                projection,
                where,
                args,
                null
            );

            while (cursor != null && cursor.moveToNext()) {
                int columnID = cursor.getColumnIndex("_id");

                int id = cursor.getInt(columnID);

                ContentValues values = new ContentValues();
                values.put("name", nameTo);

                where = "_id = ?";
                String[] updateArgs = new String[] { Integer.toString(id) };
                resolver.update(AlbumContract.Folders.CONTENT_URI, values, where, updateArgs);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean renameDirectory(String from, String to) {
        File fromDir = new File(from);
        File toDir = new File(to);

        return renameOrCopy(fromDir, to);
    }

    /**
     * A rename is tried first. When it fails, as it can across file systems, the files are copied
     * and their sources deleted. A missing source or any exception gives false.
     */
    private static boolean renameOrCopy(File file, final String to) {

        try {
            if (file.exists()) {

                boolean renamed = file.renameTo(new File(to));
                if (renamed) {
                    return true;
                }

                return copyFilesAsync(file, to);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Waits for the copy thread and returns false if any file fails to copy. Only
     * direct children are copied; a subdirectory fails to open, is logged and is left in place
     * without failing the copy.
     */
    private static boolean copyFilesAsync(final File file, final String to) {

        // A one-element array lets the worker thread report failure back; join makes its write
        // visible before it is read.
        final boolean[] copied = { true };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File[] files = file.listFiles();
                File destFile = null;
                if (!pathExists(to)) {
                    createDirectory(to);
                }

                // copy files by one by one
                if (files != null && files.length != 0) {
                    for (File srcFile : files) {

                        try {
                            String name = srcFile.getName();
                            // getUniqueFileName picks a name not yet used in the target, so a file
                            // already there is not overwritten.
                            destFile = new File(to + "/" + FileNameGenerator.getUniqueFileName(name, to));

                            FileChannel inChannel = null;
                            FileChannel outChannel = null;
                            try {
                                inChannel = new FileInputStream(srcFile).getChannel();
                                outChannel = new FileOutputStream(destFile).getChannel();
                                outChannel.transferFrom(inChannel, 0, inChannel.size());
                            } finally {
                                try {
                                    if (inChannel != null) inChannel.close();
                                } finally {
                                    if (outChannel != null) outChannel.close();
                                }
                            }
                            // The source is deleted only after its copy finished without an
                            // exception.
                            srcFile.delete();
                        } catch (IOException e) {
                            if (!srcFile.isDirectory()) {
                                copied[0] = false;
                            }
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports failure.
            Thread.currentThread().interrupt();
            return false;
        }

        return copied[0];
    }

    /**
     * An exception such as a SecurityException is logged and read as absent.
     */
    private static boolean pathExists(String path) {
        File file = new File(path);

        try {
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true when the path already exists; otherwise the result of mkdirs, and if that
     * fails, whether StorageChecker finds the path writable.
     */
    private static boolean createDirectory(String path) {
        File file = new File(path);

        try {
            if (!file.exists()) {
                boolean result = file.mkdirs();

                return result || StorageChecker.checkWritable(file.getPath(), null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * A missing file counts as deleted; otherwise returns the result of File.delete.
     */
    private static boolean deleteFile(String path) {
        File file = new File(path);

        try {
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

}
