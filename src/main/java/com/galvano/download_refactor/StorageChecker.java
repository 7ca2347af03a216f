package com.galvano.download_refactor;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Tells whether files can be written in a folder.
 */
public class StorageChecker {

    /**
     * True when a file (fileName, or a probe when null) can be made in dir. With create the
     * folder is made first when missing. A folder that may not be touched at all throws.
     */
    public static boolean checkWritable(String dir, String fileName, boolean create) throws DownloadException {
        if (dir == null || dir.isEmpty()) {
            throw new DownloadException("no folder given");
        }
        try {
            File folder = new File(dir);
            if (!folder.exists() && create) {
                folder.mkdirs();
            }
            if (!folder.isDirectory()) {
                return false;
            }
            File probe = new File(folder, fileName != null ? fileName : ".write_check_" + System.nanoTime());
            if (probe.exists()) {
                return probe.canWrite();
            }
            if (!probe.createNewFile()) {
                return false;
            }
            probe.delete();
            return true;
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            throw new DownloadException(e.getMessage());
        }
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return new File(path).getName();
    }

    /**
     * On a removable card the app may write only in its own folder there; other paths stay.
     */
    public static String resolvePath(String path, Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // The first entry is the primary storage; only the others are removable cards.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || path == null) {
                continue;
            }
            String appDir = dir.getAbsolutePath();
            int idx = appDir.indexOf("/Android/data/");
            String root = idx > 0 ? appDir.substring(0, idx) : appDir;
            boolean onCard = path.equals(root) || path.startsWith(root + "/");
            boolean inAppDir = path.equals(appDir) || path.startsWith(appDir + "/");
            if (onCard && !inAppDir) {
                return appDir;
            }
        }
        return path;
    }
}
