/*
 * Holds a file count and the summed size of those files in bytes, both zero by default.
 */
package com.galvano.toolkit.filesmanager.model;

public class FileSummary {

    public int count = 0;

    public long totalSize = 0;

    public FileSummary() {
    }

    public FileSummary(int count, long totalSize) {
        this.count = count;
        this.totalSize = totalSize;
    }
}
