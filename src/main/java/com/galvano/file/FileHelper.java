/*
 * Stores single Serializable objects in files under file locks, and keeps track of the file
 * chooser view opened for a web page. readObject takes a shared lock and deserializes one object,
 * returning null on any failure. writeObject takes an exclusive lock, empties the file and writes
 * one object, then reports success as a boolean. Both chooser entry points build a new
 * FileChooserView and store it in one static field, so getChooser, dismissChooser and clearChooser
 * act on the most recently opened chooser.
 */
package com.galvano.file;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.galvano.browser.view.impl.FileChooserView;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class FileHelper {
    /**
     * Last chooser created by an open call. It is null until the first open and again after
     * clearChooser, and every caller shares it because it is static.
     */
    private static FileChooserView chooser;

    /**
     * Returns the first object deserialized from file, or null when file is null or missing, when
     * the lock overlaps one already held in this JVM, or when reading fails or runs out of memory.
     */
    public static Object readObject(File file) {
        ObjectInputStream objectStream = null;
        if ((file != null) && (file.exists())) {
            FileLock lock = null;
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                FileChannel channel = inputStream.getChannel();
                // shared lock while reading
                lock = channel.lock(0L, Long.MAX_VALUE, true);
                objectStream = new ObjectInputStream(inputStream);
                // readUnshared reads only the first object in the stream, and any data after it is
                // ignored.
                return objectStream.readUnshared();
            } catch (FileNotFoundException e) {
            } catch (EOFException e) {
                // An EOFException, for example from an empty file, is only logged and the file is
                // kept; only the generic Exception branch deletes it.
                e.printStackTrace();
            } catch (IOException e) {
            } catch (OverlappingFileLockException e) {
            } catch (Exception e) {
                // the stored object cannot be restored, drop the file
                file.delete();
            } catch (OutOfMemoryError e) {
            } finally {
                // The lock is released before the streams close, because closing the stream closes
                // the channel that owns the lock.
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (IOException e) {
                    }
                }
                if (objectStream != null) {
                    try {
                        objectStream.close();
                    } catch (IOException e) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns true only after the object has been written and both streams flushed. A null
     * argument returns false without touching the disk.
     */
    public static boolean writeObject(Serializable serializable, File file) {
        if ((serializable != null) && (file != null)) {
            if (!file.exists()) {
                try {
                    // A failure here is ignored: the FileOutputStream below then either creates
                    // the file or throws, which makes the method return false.
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
            FileLock lock = null;
            FileOutputStream outputStream = null;
            ObjectOutputStream objectStream = null;
            try {
                outputStream = new FileOutputStream(file, true);
                // The exclusive whole-file lock needs a writable channel. The file is truncated
                // only after the lock is held.
                lock = outputStream.getChannel().lock();
                outputStream.getChannel().truncate(0L);
                objectStream = new ObjectOutputStream(outputStream);
                objectStream.writeUnshared(serializable);
                objectStream.flush();
                outputStream.flush();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            } finally {
                if (objectStream != null) {
                    try {
                        objectStream.reset();
                    } catch (IOException e) {
                    }
                }
                // As in readObject, the lock is released while its channel is still open, before
                // the streams are closed.
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (IOException e) {
                    }
                }
                if (objectStream != null) {
                    try {
                        objectStream.close();
                    } catch (IOException e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Does nothing when act is null. Otherwise it replaces any stored chooser without dismissing
     * the previous one.
     */
    public static void openChooser(final Activity act, ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        if (act == null) return;
        chooser = new FileChooserView(act);
        chooser.openFileChooser(valueCallback, acceptType, capture);
    }

    public static void openChooserWithParams(
            final Activity act,
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        if (act == null) return;
        chooser = new FileChooserView(act);
        // createIntent builds the picker intent from the options the WebView passed in.
        chooser.showFileChooser(filePathCallback, fileChooserParams.createIntent());
    }

    public static FileChooserView getChooser() {
        return chooser;
    }

    /**
     * Only drops the reference and does not dismiss the view, so call dismissChooser first if the
     * view may still be showing.
     */
    public static void clearChooser() {
        if (chooser != null) {
            chooser = null;
        }
    }

    /**
     * Dismisses the view but keeps the reference, so getChooser still returns it afterwards.
     */
    public static void dismissChooser() {
        if (chooser != null) {
            chooser.dismiss();
        }
    }
}
