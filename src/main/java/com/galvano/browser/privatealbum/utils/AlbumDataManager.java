/*
 * Keeps one shared in-memory view of the private album's provider rows, and fills that provider
 * from files on disk. A scan walks every storage root from StorageHelper and adds each new,
 * non-empty image or video file through ImageUtils. reload then reads the provider back into three
 * kinds of list: unfiled photos, unfiled videos, and per-folder lists keyed by folder name. Which
 * kind is read, and which list addItem, removeItem and getCurrentItems touch, all follow
 * AlbumActivity.getMediaType(), where 2 means video. Reloads only add to the lists, so reset is
 * what drops rows that are gone.
 */
package com.galvano.browser.privatealbum.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.privatealbum.AlbumActivity;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.browser.utils.VideoCacheManager;
import com.galvano.download_refactor.DownloadDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlbumDataManager {

    /**
     * Created lazily by init, by getInstance, or by scanAndRefresh through getInstance; it keeps
     * the context given to the first init.
     */
    private static AlbumDataManager instance = null;

    private Context context;

    public static int photoMode = 1;
    public static int privateMode = 2;
    /** What a finished download passes to processFile: its video is added as not yet played. */
    public static int SOURCE_DOWNLOAD = VideoCacheManager.STATE_UNPLAYED;

    private String path;

    private static final String[] imageProjection = new String[] {
            "_id",
            "_data",
            "orientation"
    };
    private static final String[] thumbProjection = new String[] {
        "_id",
        "_data"
    };

    /**
     * Column order matters: loadFromDatabase reads these by position, 0 id, 1 path, 2 orientation,
     * 3 folder id.
     */
    private static final String[] imageProjectionWithFolder = new String[] {
            "_id",
            "_data",
            "orientation",
            "folder_id"
    };
    /**
     * Read by position in loadFromDatabase, so reordering these columns shifts every getInt and
     * getString there.
     */
    public static final String[] videoProjection = new String[] {
        "_id",
        "_data",
        "duration",
        "orientation",
        "folder_id",
        "thumb_url",
        "is_video_played",
        "video_played_time"
    };
    /**
     * Id first and name second; getFolderId and the folder pass of loadFromDatabase read them as
     * columns 0 and 1.
     */
    private static final String[] folderProjection = new String[] {
            "_id",
            "name"
    };

    private Map<String, List<ThumbnailInfo>> folderItems = new HashMap<String, List<ThumbnailInfo>>();
    private List<ThumbnailInfo> allItems = new ArrayList<ThumbnailInfo>();
    private List<ThumbnailInfo> photoItems = new ArrayList<ThumbnailInfo>();
    private List<ThumbnailInfo> videoItems = new ArrayList<ThumbnailInfo>();
    /**
     * Maps folder row id to folder name. It is filled on each load and cleared only by reset, so a
     * deleted folder row keeps its name until then.
     */
    private Map<Integer, String> folderNames = new HashMap<Integer, String>();
    /**
     * Maps folder name to the items in that folder; two folder rows with the same name share one
     * list.
     */
    private Map<String, List<ThumbnailInfo>> itemsByFolder = new HashMap<String, List<ThumbnailInfo>>();

    /**
     * A flag for callers: only setRefreshPending sets it here, and clearing it is left to whoever
     * holds the object from getRefreshPending.
     */
    private AtomicBoolean refreshPending = new AtomicBoolean(false);

    /**
     * paramContext is not read; the singleton's own context is used. The order matters: the scan
     * inserts provider rows and reload then reads them, so the lists include newly found files.
     * paramType reaches processFile for each video found.
     */
    public static void scanAndRefresh(Context paramContext, int paramType) {
        if (instance == null) {
            instance = getInstance();
        }
        instance.ensureNoMediaDir();
        instance.scanAllStorage(paramType);
        instance.reload();
    }

    private AlbumDataManager(Context context) {
        this.context = context;
    }

    /**
     * The null check runs under the lock, so concurrent first calls create one instance; later
     * calls ignore their context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AlbumDataManager(context);
        }
    }

    /**
     * Falls back to the application context when init was not called first.
     */
    public static AlbumDataManager getInstance() {
        if (instance == null) {
            init(BrowserApp.getAppContext());
        }

        return instance;
    }

    /**
     * mkdirs creates .nomedia under the default download directory as a directory, along with any
     * missing parents; nothing happens when something already exists there.
     */
    public void ensureNoMediaDir() {
        File file = new File(DownloadDirectory.getDefaultDirectory() + "/.nomedia");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Returns the live per-folder map, not a copy, so callers see later reloads, and their changes
     * reach this manager.
     */
    public Map<String, List<ThumbnailInfo>> getFolderItems() {
        return itemsByFolder;
    }

    /**
     * Null when no loaded item belongs to a folder of this name.
     */
    public List<ThumbnailInfo> getItemsForFolder(String path) {
        return itemsByFolder.get(path);
    }

    /**
     * Returns the live list for the current media type; it holds unfiled items only, as folder
     * items are kept in itemsByFolder.
     */
    public List<ThumbnailInfo> getCurrentItems() {
        boolean isVideo = AlbumActivity.getMediaType() == 2;
        return isVideo ? videoItems : photoItems;
    }

    /**
     * A new list on each call. Order follows the HashMap and is not fixed, and a name shared by
     * two folder rows appears twice.
     */
    public List<String> getFolderNames() {
        List<String> folders = new ArrayList<String>();
        if (!folderNames.isEmpty()) {
            folders.addAll(folderNames.values());
        }

        return folders;
    }

    /**
     * Clearing before reload is what drops items whose rows or files are gone; reload alone never
     * removes anything.
     */
    public synchronized void reset() {
        folderItems.clear();
        allItems.clear();
        photoItems.clear();
        videoItems.clear();
        folderNames.clear();
        itemsByFolder.clear();
        reload();
    }

    public AtomicBoolean getRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending() {
        refreshPending.set(true);
    }

    /**
     * Does not clear the lists first. Repeated reloads rely on the contains checks in
     * loadFromDatabase (for the folder lists too), which use ThumbnailInfo.equals.
     */
    public synchronized void reload() {
        loadFromDatabase();
    }

    /**
     * The list is picked by the activity's current media type, not by the item's own type.
     */
    public void addItem(ThumbnailInfo item) {
        boolean isVideo = AlbumActivity.getMediaType() == 2;
        if (isVideo) {
            videoItems.add(item);
        } else {
            photoItems.add(item);
        }
    }

    /**
     * Removes the first item equal per ThumbnailInfo.equals from the current media type's list;
     * nothing happens if none matches.
     */
    public void removeItem(ThumbnailInfo item) {
        boolean isVideo = AlbumActivity.getMediaType() == 2;
        if (isVideo) {
            videoItems.remove(item);
        } else {
            photoItems.remove(item);
        }
    }

    /**
     * Walks each root recursively on the calling thread, so it takes as long as the whole tree
     * does.
     */
    public void scanAllStorage(final int paramType) {

        List<String> arrayList = StorageHelper.getRootList();
        for (String str : arrayList) {
            scanDirectory(str, paramType);
        }
    }

    /**
     * Static synchronized, so it locks on the class, not on the instance that reload locks on, and
     * calls from several scans run one at a time. Images are type 1 and videos type 2; empty files
     * and all other files are ignored.
     */
    public synchronized static void processFile(Context paramContext, File paramFile, int paramType) {
        int type = 0;
        if (paramFile.length() <= 0L) {
            return;
        }

        if (FileTypeUtils.isImage(paramFile)) {
            // skip generated thumbnails
            if (paramFile.getName().startsWith("THUMB_") && paramFile.getName().endsWith(".jpg")) {
                return;
            }

            type = 1;

        } else if(FileTypeUtils.isVideo(paramFile)) {
            type = 2;
        }

        if (type <= 0) {
            return;
        }

        // Files the provider already holds as this type are skipped, so repeated scans add each
        // path once.
        if (ImageUtils.existsInPrivate(paramContext, paramFile.getPath(), type)) {
            return;
        }

        if (type == 2) {
            // Only videos carry paramType, such as SOURCE_DOWNLOAD for a finished download.
            ImageUtils.addVideo(paramContext, paramFile.getPath(), paramType);
        }

        if (type == 1) {
            ImageUtils.addImage(paramContext, paramFile.getPath());
        }
    }

    /**
     * listFiles gives null for an unreadable directory, which ends this branch; recursion goes as
     * deep as the directory tree.
     */
    private void scanDirectory(String dir, final int paramType) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                scanDirectory(file.getPath(), paramType);
            } else {
                processFile(this.context, file, paramType);
            }
        }
    }

    /**
     * Records the gallery folders of these names, DCIM and Pictures or a folder right inside them,
     * in the provider's folders table, and their images and videos under the folder's id. Files the
     * provider holds already, imported ones too, are left as they are.
     */
    public void scanGalleryFolders(List<String> names) {
        // Both top folders are checked themselves and then one level down; deeper folders are not
        // visited. Folders match by name alone, so DCIM/Camera and Pictures/Camera both go into
        // the one folder row named Camera.
        String[] galleryDirs = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES};
        for (String galleryDir : galleryDirs) {
            File dir = new File(Environment.getExternalStorageDirectory(), galleryDir);
            scanGalleryFolder(dir, names);
            File[] subDirs = dir.listFiles();
            if (subDirs == null) {
                continue;
            }
            for (File subDir : subDirs) {
                scanGalleryFolder(subDir, names);
            }
        }
    }

    private void scanGalleryFolder(File dir, List<String> names) {
        File[] files = dir.listFiles();
        // The name check comes before getFolderId, so a folder row is created only for a listed
        // folder that can be read.
        if (files == null || !names.contains(dir.getName())) {
            return;
        }
        int folderId = getFolderId(dir.getName());
        for (File file : files) {
            // Only plain files directly inside the folder are taken; subdirectories are skipped.
            if (file.isFile() && FileTypeUtils.isImage(file)
                    && !ImageUtils.existsInPrivate(context, file.getPath(), 1)) {
                ImageUtils.addFolderImage(context, file.getPath(), folderId);
            } else if (file.isFile() && FileTypeUtils.isVideo(file)
                    && !ImageUtils.existsInPrivate(context, file.getPath(), 2)) {
                ImageUtils.addFolderVideo(context, file.getPath(), folderId);
            }
        }
    }

    /**
     * The id of the folder row with this name; the row is added when there is none.
     */
    private int getFolderId(String name) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(AlbumContract.Folders.CONTENT_URI, folderProjection,
                AlbumContract.Folders.COLUMN_NAME + "=?", new String[] {name}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(AlbumContract.Folders.COLUMN_NAME, name);
        // Requires the provider's insert to return a URI whose last segment is the new row id, so
        // a last segment of 7 gives 7; a null URI or a non-numeric segment throws.
        return Integer.parseInt(resolver.insert(AlbumContract.Folders.CONTENT_URI, values).getLastPathSegment());
    }

    private void loadFromDatabase() {
        // Only one media type is read per call: 1 reads the video table while the activity shows
        // videos, and 0 reads images otherwise.
        int selectType = AlbumActivity.getMediaType() == 2 ? 1 : 0;
        // The folder names come first, so the rows below can be sorted into their folders.
        Cursor folderCursor = this.context.getContentResolver()
                .query(AlbumContract.Folders.CONTENT_URI, folderProjection, null, null, null);
        if (folderCursor != null) {
            while (folderCursor.moveToNext()) {
                folderNames.put(folderCursor.getInt(0), folderCursor.getString(1));
            }
            folderCursor.close();
        }
        Cursor imageCursor = null;
        if (selectType != 0) {
            //get videos
            imageCursor = this.context.getContentResolver()
                    .query(AlbumContract.Videos.CONTENT_URI, videoProjection, null, null, null);
        } else {
            //get images
            imageCursor = this.context.getContentResolver()
                    .query(AlbumContract.Images.CONTENT_URI, imageProjectionWithFolder, null, null, null);
        }

        if (imageCursor != null) {
            // Column offsets count from this base, matching the projection order.
            int colIndex = 0;
            while (imageCursor.moveToNext()) {
                if (selectType != 0) {
                    int id = imageCursor.getInt(colIndex);
                    String path = imageCursor.getString(colIndex + 1);
                    int duration = imageCursor.getInt(colIndex + 2); // duration
                    int orientation = imageCursor.getInt(colIndex + 3); // orientation
                    int folderId = imageCursor.getInt(colIndex + 4); // folderId
                    String thumbUrl = imageCursor.getString(colIndex + 5);
                    int videoPlayed = imageCursor.getInt(colIndex + 6);
                    int videoPlayedTime = imageCursor.getInt(colIndex + 7);
                    // Rows whose file no longer exists on disk are skipped here but stay in the
                    // provider.
                    if (new File(path).exists()) {
                        // The item's file path is the row's content URI, the table URI with the id
                        // appended, so id 42 ends in /42; the disk path goes to dataPath.
                        String url = AlbumContract.Videos.CONTENT_URI.buildUpon().appendPath(
                                Integer.toString(id)).build().toString();
                        ThumbnailInfo item = new ThumbnailInfo();
                        item.setFilePath(url);
                        item.setThumbUrl(thumbUrl);
                        item.setDuration(duration);
                        item.setDataPath(path);
                        item.setType(2);
                        item.setVideoPlayed(videoPlayed);
                        item.setVideoPlayedTime(videoPlayedTime);

                        // The stored orientation is kept as it is, as ImageUtils.getPrivateFileInfo
                        // does, so items from both paths compare equal.
                        item.setOrientation(orientation);
                        // Items in a known folder go only to itemsByFolder, never to videoItems. Each
                        // list skips items it holds already, as reload does not clear them.
                        if (folderNames.containsKey(folderId)) {
                            String folderName = folderNames.get(folderId);
                            if (itemsByFolder.get(folderName) == null) {
                                itemsByFolder.put(folderName, new ArrayList<ThumbnailInfo>());
                            }
                            List<ThumbnailInfo> items = itemsByFolder.get(folderName);
                            if (!items.contains(item)) {
                                items.add(item);
                            }
                        } else {
                            if (!videoItems.contains(item)) {
                                // Prepending reverses the cursor order; on later reloads only new
                                // rows are prepended, so they come first.
                                videoItems.add(0, item);
                            }
                        }
                    }
                } else {
                    int id = imageCursor.getInt(colIndex);
                    String path = imageCursor.getString(colIndex + 1);
                    int orientation = imageCursor.getInt(colIndex + 2); // orientation
                    int folderId = imageCursor.getInt(colIndex + 3); // folderId
                    // Same rules as the video branch: missing files are skipped, folder items go
                    // only to itemsByFolder, and others are prepended to photoItems if absent.
                    if (new File(path).exists()) {
                        String url = AlbumContract.Images.CONTENT_URI.buildUpon().appendPath(Integer.toString(id))
                                .build().toString();
                        ThumbnailInfo item = new ThumbnailInfo();
                        item.setFilePath(url);
                        item.setDataPath(path);
                        item.setType(1);
                        item.setOrientation(orientation);
                        if (folderNames.containsKey(folderId)) {
                            String folderName = folderNames.get(folderId);
                            if (itemsByFolder.get(folderName) == null) {
                                itemsByFolder.put(folderName, new ArrayList<ThumbnailInfo>());
                            }
                            List<ThumbnailInfo> items = itemsByFolder.get(folderName);
                            if (!items.contains(item)) {
                                items.add(item);
                            }
                        } else {
                            if (!photoItems.contains(item)) {
                                photoItems.add(0, item);
                            }
                        }
                    }
                }
            }
            imageCursor.close();
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * Puts the thumbnail in a folder beside the file's parent: /s/privatealbum/a.mp4 gives
     * /s/privatevideothumb/THUMB_a.mp4.jpg, and /s/dl/b.mp4 gives
     * /s/.XPDownloader/THUMB_b.mp4.jpg. The full file name, extension included, is kept inside the
     * THUMB_ name.
     */
    public String getThumbPath(String paramString) {
        String parentPath = StorageHelper.getParentPath(paramString);
        String thumbDirName = StorageHelper.getFileName(parentPath).equals(
                "privatealbum") ? "privatevideothumb"
                : ".XPDownloader";
        return StorageHelper.getParentPath(parentPath) + File.separator + thumbDirName
                + File.separator + "THUMB_" + StorageHelper.getFileName(paramString) + ".jpg";
    }

}
