/*
 * Describes one file found on storage by its name, path, size in bytes and last-modified time, and
 * orders items newest first.
 */
package com.galvano.toolkit.filesmanager.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class FileItem implements Serializable, Comparable {

    /**
     * Casts the argument to FileItem, so comparing with an object of any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object obj) {
        return compareByModified((FileItem) obj);
    }

    public String name;

    public String path;

    public long size;

    public long lastModified;

    public FileItem(String name, String path, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    public int compareByModified(@NonNull FileItem item) {
        if (item == null) {
            return 0;
        }

        return compareDescending(lastModified, item.lastModified);
    }

    /**
     * A larger lhs returns -1 and sorts first; for example, lastModified 200 against 100 gives -1,
     * so the newer file comes first.
     */
    public int compareDescending(long lhs, long rhs) {
        if (lhs > rhs) {
            return -1;
        } else if (lhs == rhs) {
            return 0;
        }

        return 1;
    }
}
