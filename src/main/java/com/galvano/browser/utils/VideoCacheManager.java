package com.galvano.browser.utils;

import android.content.Context;

import com.galvano.browser.KApplication;

import java.io.File;

/**
 * The app's storage root, and the folder where the private album keeps the video thumbnails
 * ("privatevideothumb" under that root, files named THUMB_&lt;video file name&gt;.jpg).
 */
public class VideoCacheManager {
    /**
     * Play states a video row is added with. STATE_UNPLAYED is also the value the album's scan
     * (AlbumDataManager.privateMode) and a finished download pass.
     */
    public static final int STATE_PLAYED = 1;
    public static final int STATE_UNPLAYED = 2;

    private static final String THUMB_DIR = "privatevideothumb";

    private static VideoCacheManager instance;

    public static synchronized VideoCacheManager getInstance() {
        if (instance == null) {
            instance = new VideoCacheManager();
        }
        return instance;
    }

    /**
     * The app's storage root for cached and downloaded data, ending with a separator: the
     * external files folder, or the internal one when there is no external storage.
     */
    public static String getStorageRoot(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    private String getThumbDir() {
        return getStorageRoot(KApplication.getInstance()) + THUMB_DIR;
    }

    /**
     * Creates the thumbnail folder when it is missing.
     */
    public void prepare() {
        File dir = new File(getThumbDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public String getThumbPath(String videoPath) {
        return getThumbDir() + File.separator + "THUMB_" + new File(videoPath).getName() + ".jpg";
    }
}
