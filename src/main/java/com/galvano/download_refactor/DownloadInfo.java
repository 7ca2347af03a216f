package com.galvano.download_refactor;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A snapshot of one download as the lists, the notifications and the broadcasts show it. status is
 * the group (1 pending, 2 running, 4 paused, 8 done, 16 failed) and reason its detail code, both
 * from DownloadErrorCodes.
 */
public class DownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id = -1;
    public int status;
    public int reason;
    public String url;
    public String path;
    public String title;
    public String mimeType;
    public long currentBytes;
    public long totalBytes = -1;
    public int continuingStatus;
    public int virusStatus;
    public Date date = new Date();

    /**
     * The name given by rename, else the name of the file.
     */
    public String getTitle() {
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return path != null ? new File(path).getName() : "";
    }

    /**
     * Percent done, 0 while the total size is unknown.
     */
    public long getProgress() {
        if (totalBytes <= 0) {
            return 0;
        }
        return currentBytes * 100 / totalBytes;
    }

    public boolean isTotalSizeKnown() {
        return totalBytes > 0;
    }

    /**
     * True while the file the download writes is still there, so the task can go on from it.
     */
    public boolean isComplete() {
        return path != null && new File(path).exists();
    }
}
