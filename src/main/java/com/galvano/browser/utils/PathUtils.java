package com.galvano.browser.utils;

import android.text.TextUtils;

import java.io.File;

public class PathUtils {

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * True for an empty path or one whose folder does not exist.
     */
    public static boolean isInvalidPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        File parent = new File(path).getParentFile();
        return parent == null || !parent.isDirectory();
    }
}
