package com.galvano.download_refactor;

import android.content.Context;

import java.util.Locale;

/**
 * Brings the download stack up where it is needed and not yet running, and words its numbers.
 */
public class DownloadInitializer {

    public static void init(Context context) {
        if (!DownloadService.isInitialized()) {
            DownloadService.getInstance().init(context.getApplicationContext());
        }
    }

    /**
     * "3.0 MB/10.0 MB", or the bytes done alone while the total is unknown.
     */
    public static String formatProgress(long total, long current) {
        if (total <= 0) {
            return DownloadDirectory.formatSize(current);
        }
        return DownloadDirectory.formatSize(current) + "/" + DownloadDirectory.formatSize(total);
    }

    /**
     * The time the rest takes at this speed, as "m:ss" or "h:mm:ss"; "--:--" without speed.
     */
    public static String formatRemainingTime(long remainingBytes, long speed) {
        if (speed <= 0 || remainingBytes < 0) {
            return "--:--";
        }
        long seconds = remainingBytes / speed;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
