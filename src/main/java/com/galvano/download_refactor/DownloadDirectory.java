package com.galvano.download_refactor;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;

import com.galvano.browser.KApplication;

import java.io.File;
import java.util.Locale;

/**
 * Where downloads go and how much room the storage has.
 */
public class DownloadDirectory {

    /**
     * The top of the device's own storage (internal true) or of a removable card, "" when there
     * is no card.
     */
    public static String getRootPath(Context context, boolean internal) {
        if (internal) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            int end = path.indexOf("/Android/data");
            if (end > 0) {
                return path.substring(0, end);
            }
        }
        return "";
    }

    /**
     * The Download folder of that storage, "" when there is no such storage.
     */
    public static String getDownloadDirectory(Context context, boolean internal) {
        String root = getRootPath(context, internal);
        if (root.isEmpty()) {
            return "";
        }
        return root + DownloadDefaults.downloadsDirName;
    }

    public static String getDefaultDirectory() {
        return getDownloadDirectory(KApplication.getInstance(), true);
    }

    /**
     * Bytes free for the app at path, or at its nearest existing parent.
     */
    public static long getAvailableSpace(String path) {
        File dir = existing(path);
        if (dir == null) {
            return 0;
        }
        return new StatFs(dir.getPath()).getAvailableBytes();
    }

    public static long getTotalSpace(String path) {
        File dir = existing(path);
        if (dir == null) {
            return 0;
        }
        return new StatFs(dir.getPath()).getTotalBytes();
    }

    /**
     * The free part of the storage in percent.
     */
    public static int getSpacePercent(String path) {
        long total = getTotalSpace(path);
        if (total <= 0) {
            return 0;
        }
        return (int) (getAvailableSpace(path) * 100 / total);
    }

    private static File existing(String path) {
        File dir = path != null ? new File(path) : null;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Lets the media store know the file, so galleries and players list it.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }
}
