/*
 * Keeps one SharedPreferences file per update type, named after the type's TYPE_NAMES entry and
 * holding its version and data path; save also writes the data file under the storage root.
 */
package com.galvano.browser.data_manage.manager.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.utils.FileUtils;
import com.galvano.browser.utils.PathUtils;
import com.galvano.browser.utils.VideoCacheManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Stores the version and the data file path of each update type.
 */
public class UpdatePreferences {
    private static UpdatePreferences instance;

    public static UpdatePreferences getInstance() {
        if (instance == null) {
            instance = new UpdatePreferences();
        }

        return instance;
    }

    public void save(int type, String ver, String data) {
        String path = buildPath(type);
        // Empty or null data writes no file, yet the version and path below are still committed.
        if (!TextUtils.isEmpty(data)) {
            try {
                FileUtils.writeToFile(new ByteArrayInputStream(data.getBytes("UTF-8")), new File(path));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // commit writes the values to disk before returning.
        getPrefs(type).edit()
                .putString("ver", ver)
                .putString("path", path)
                .commit();
    }

    public String getVersion(int type) {
        // Returns an empty string when nothing was saved for the type.
        return getPrefs(type).getString("ver", "");
    }

    public String getPath(int type) {
        String path = getPrefs(type).getString("path", "");
        // Only types 2 and 3, quick_access and recommend, get a rebuilt path when PathUtils
        // reports the stored one invalid.
        if ((type == 2 || type == 3) && PathUtils.isInvalidPath(path))
            path = buildPath(type);
        return path;
    }

    private String buildPath(int type) {
        String prefix = VideoCacheManager.getStorageRoot(BrowserApp.getAppContext());
        // For type 1 this builds <root>update/search_engine/search_engine.dat, creating the
        // directory when it is missing.
        String path = prefix + String.format("update%s%s%s",
                File.separator, IUpdateHandler.TYPE_NAMES[type], File.separator);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        path += IUpdateHandler.TYPE_NAMES[type] + ".dat";
        return path;
    }

    private SharedPreferences getPrefs(int type) {
        String name = String.format("%s", IUpdateHandler.TYPE_NAMES[type]);
        return BrowserApp.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
