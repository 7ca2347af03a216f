/*
 * A singleton disk cache under cacheDir/home_cache that stores one file per key. Each file starts
 * with a type byte: 1 for PNG bitmap data, 2 for a Java-serialized object. get reads that byte to
 * choose the decoder. save writes into a ".tmp" file and renames it over the entry only after
 * success. get and save are synchronized on the instance; contains and remove are not. Without an
 * app context every key is a miss and saves fail.
 */
package com.galvano.browser.home.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.browser.BrowserApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Disk cache in the app's cache folder, one file per key. A Bitmap is stored as PNG, any other
 * Serializable (HomeData, tab snapshots) with Java serialization.
 */
public class BitmapCache {

    /**
     * These values are written as the first byte of each entry file.
     */
    private static final int TYPE_BITMAP = 1;
    private static final int TYPE_OBJECT = 2;

    private static BitmapCache instance;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    private File getFile(String key) {
        Context context = BrowserApp.getAppContext();
        if (context == null || key == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "home_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is the key's hashCode in hex plus its length. For example, "abc" has hash
        // 96354, which gives "17862_3". Two keys with equal hash and length share one file.
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    public boolean contains(String key) {
        File file = getFile(key);
        return file != null && file.exists();
    }

    public synchronized Object get(String key) {
        File file = getFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // An empty file gives -1, and any unknown byte falls through to null.
            int type = in.read();
            if (type == TYPE_BITMAP) {
                return BitmapFactory.decodeStream(in);
            } else if (type == TYPE_OBJECT) {
                return new ObjectInputStream(in).readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public void put(String key, Object value) {
        // The success flag from save is dropped here.
        save(key, value);
    }

    /**
     * Writes to a temporary file first, so a failed write keeps the previous entry.
     */
    public synchronized boolean save(String key, Object value) {
        File file = getFile(key);
        // Values that are neither Bitmap nor Serializable are refused, and nothing is written.
        if (file == null || !(value instanceof Bitmap || value instanceof Serializable)) {
            return false;
        }
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new BufferedOutputStream(new FileOutputStream(tmp));
            if (value instanceof Bitmap) {
                out.write(TYPE_BITMAP);
                // compress returns false on failure, which stops the rename below.
                saved = ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(TYPE_OBJECT);
                ObjectOutputStream objectOut = new ObjectOutputStream(out);
                objectOut.writeObject(value);
                objectOut.flush();
                saved = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close counts as a failed write, because buffered bytes may not have
                    // reached the file.
                    saved = false;
                }
            }
        }
        // The rename happens only after a full write and close. On failure the old entry is
        // untouched, and the .tmp file is left in place.
        return saved && tmp.renameTo(file);
    }

    public void remove(String key) {
        File file = getFile(key);
        if (file != null) {
            // The result of delete is ignored; a missing file is fine.
            file.delete();
        }
    }

    /**
     * Nothing is held open between calls; the files stay for the next start.
     */
    public void release() {
    }
}
