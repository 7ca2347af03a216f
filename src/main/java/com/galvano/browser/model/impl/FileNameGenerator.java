package com.galvano.browser.model.impl;

import android.content.Context;
import android.text.TextUtils;

import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.download_refactor.DownloadDirectory;

import java.io.File;

/**
 * Save folders and free names for downloads.
 */
public class FileNameGenerator {

    /**
     * A name like name that no file in dir has yet: "a.mp4", then "a(1).mp4", "a(2).mp4"...
     */
    public static String getUniqueFileName(String name, String dir) {
        if (!new File(dir, name).exists()) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + "(" + i + ")" + extension;
            if (!new File(dir, candidate).exists()) {
                return candidate;
            }
        }
    }

    /**
     * The folder to save in: path itself, or the folder chosen in the settings when it is empty.
     */
    public static String resolvePath(String path) {
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        return resolveDefaultPath(BrowserSettings.getInstance().getSystemStringValue());
    }

    /**
     * path when set, else the download folder kept in the settings, else the files manager's
     * current root, which is set up then.
     */
    public static String resolveDefaultPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        String folder = BrowserSettings.getInstance().getDownloadFolder();
        if (!TextUtils.isEmpty(folder)) {
            return folder;
        }
        return StorageHelper.getCurrentRoot();
    }

    /**
     * True when path lies on the shared storage, the device's own or a removable card, where
     * other apps can open it.
     */
    public static boolean isOnSdcard(Context context, String path) {
        if (path == null) {
            return false;
        }
        String card = DownloadDirectory.getRootPath(context, false);
        return path.startsWith(DownloadDirectory.getRootPath(context, true))
                || (!card.isEmpty() && path.startsWith(card));
    }
}
