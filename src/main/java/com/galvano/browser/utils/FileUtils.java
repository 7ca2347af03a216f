/*
 * Copies an input stream into a file through a 4096-byte buffer, creating missing parent folders
 * first. The file is overwritten. Both streams are closed whether the copy succeeds or fails, and
 * an IOException becomes a false result instead of propagating.
 */
package com.galvano.browser.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Writes the whole stream to the file, replacing it, and closes both; false on failure.
     */
    public static boolean writeToFile(InputStream in, File file) {
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked; a folder that could not be made shows up as an
                // IOException when the FileOutputStream is opened below.
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            CloseUtils.close(out);
            CloseUtils.close(in);
        }
    }
}
