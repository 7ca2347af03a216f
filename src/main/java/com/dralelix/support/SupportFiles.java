/*
 * Finds cache directories in the app's files directory, each named by a name followed by a config
 * number. For example, name "dict" with config 3 gives "dict3". getCacheFile returns a File only
 * when that path is an existing directory, and getCacheSize gives 0 otherwise. daysSince and
 * callNativeBytes are standalone helpers.
 */
package com.dralelix.support;

import android.content.Context;

import com.dralelix.support.base.FileUtils;

import java.io.File;

public class SupportFiles {
    public static boolean enabled = true;

    public SupportFiles() {
    }

    public static File getCacheFile(Context context, int config, String name) {
        return existingDirectory(buildCacheFile(context, config, name));
    }

    public static File buildCacheFile(Context context, int config, String name) {
        if (context == null) {
            return null;
        } else {
            File filesDir = context.getFilesDir();
            return filesDir != null ? new File(filesDir, name + Integer.toString(config)) : null;
        }
    }

    public static File existingDirectory(File file) {
        if (file == null) {
            return null;
        } else {
            return file.isDirectory() && file.exists() ? file : null;
        }
    }

    public static long daysSince(long myTime) {
        long currentTime = System.currentTimeMillis();
        // Rounds to the nearest whole day by adding 0.5 before truncating. For example, 36 hours
        // gives 1.5 + 0.5 = 2.0, so 2.
        return (long)((double)(currentTime - myTime) / 86400000.0D + 0.5D);
    }

    public static byte[] callNativeBytes(String dictFilePathName, String md5Code, int dictNum, String registKey) {
        // Returns null without calling native code if the path, the md5 value or the key is null,
        // or if the native call fails to link.
        if (dictFilePathName != null && md5Code != null && registKey != null) {
            try {
                return i.c(dictFilePathName, md5Code, registKey);
            } catch (UnsatisfiedLinkError e) {
                onNativeLinkFailed();
            }
        }

        return null;
    }

    public static void onNativeLinkFailed() {
    }

    public static int getCacheSize(Context context, int config, String name) {
        File file = getCacheFile(context, config, name);
        return file != null ? FileUtils.getSize(file.getAbsolutePath()) : 0;
    }
}
