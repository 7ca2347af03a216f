package com.galvano.mediaplayer.player;

import android.os.Bundle;

/**
 * What is known of the opened media: mMeta holds "duration_us" (int, microseconds) and "format"
 * (String, the container's mime type).
 */
public class MediaInfo {
    public Bundle mMeta;
}
