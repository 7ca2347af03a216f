/*
 * Builds the directory paths for the private album and downloads by adding a fixed folder name to
 * DownloadDirectory's root path, read with the application context. The methods whose names lack
 * "External" ask for the root with true and add a single folder name. The two External methods ask
 * with false and add a fixed Android/data files path.
 */
package com.galvano.browser.privatealbum.utils;

import com.galvano.browser.BrowserApp;
import com.galvano.download_refactor.DownloadDirectory;

import java.io.File;

public class PathUtils {
    public PathUtils() {
    }

    public static String getXPDownloaderDir() {
        return DownloadDirectory.getRootPath(BrowserApp.getAppContext(), true) + File.separator + "..XPDownloader";
    }

    public static String getExternalXPDownloaderDir() {
        return DownloadDirectory.getRootPath(BrowserApp.getAppContext(), false) + "/Android/data/com.privacy.fast.xpdownloader/files/..XPDownloader";
    }

    public static String getPrivateAlbumHiddenDir() {
        // The same root and name as getPrivateAlbumDir, but with a leading dot.
        return DownloadDirectory.getRootPath(BrowserApp.getAppContext(), true) + File.separator + ".privatealbum";
    }

    public static String getHiddenXPDownloaderDir() {
        return DownloadDirectory.getRootPath(BrowserApp.getAppContext(), true) + File.separator + ".XPDownloader";
    }

    public static String getExternalHiddenXPDownloaderDir() {
        return DownloadDirectory.getRootPath(BrowserApp.getAppContext(), false) + "/Android/data/com.privacy.fast.xpdownloader/files/.XPDownloader";
    }

    public static String getPrivateAlbumDir() {
        return DownloadDirectory.getRootPath(BrowserApp.getAppContext(), true) + File.separator + "privatealbum";
    }


}
