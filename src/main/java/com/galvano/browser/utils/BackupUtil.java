package com.galvano.browser.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BackupUtil {

    /**
     * Copies the file at srcPath to destPath. An empty path, or a missing source, copies nothing
     * and gives false.
     */
    public static boolean backup(Context context, String srcPath, String destPath) {
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
            return false;
        }
        File src = new File(srcPath);
        if (!src.isFile()) {
            return false;
        }
        try {
            return FileUtils.writeToFile(new FileInputStream(src), new File(destPath));
        } catch (IOException e) {
            return false;
        }
    }
}
