/*
 * Two static file helpers: one copies an asset into the files directory through a temporary file,
 * the other adds up sizes of files under a path recursively.
 */
package com.dralelix.support.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies assets/name to the files directory under the same name, replacing the old copy.
     */
    public static void copyAssetFile(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        File target = new File(context.getFilesDir(), name);
        // The copy goes to "name.tmp" first, so the old copy is replaced only once the new one is
        // complete.
        File temp = new File(context.getFilesDir(), name + ".tmp");
        OutputStream out;
        try {
            out = new FileOutputStream(temp);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        // If the rename fails, the temporary file is removed and the old copy stays.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("can't write " + target);
        }
    }

    /**
     * Bytes of a file, or of all files under a directory; 0 when the path does not exist.
     */
    public static int getSize(String path) {
        // The long total is cast to int, so a total above 2147483647 bytes wraps.
        return (int) sizeOf(new File(path));
    }

    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            // listFiles gives null for an unreadable directory, which then counts as 0.
            if (children != null) {
                for (File child : children) {
                    size += sizeOf(child);
                }
            }
            return size;
        }
        // File.length is 0 for a path that does not exist.
        return file.length();
    }
}
