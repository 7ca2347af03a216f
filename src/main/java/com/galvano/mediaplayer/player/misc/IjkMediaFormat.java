package com.galvano.mediaplayer.player.misc;

import android.media.MediaFormat;

/**
 * A track's format, read from android.media.MediaFormat: "codec_name" gives the mime type and
 * "bitrate" the bit rate (0 when unknown); other names are looked up as they are.
 */
public class IjkMediaFormat implements IMediaFormat {
    public static final String KEY_IJK_CODEC_NAME_UI = "codec_name";
    public static final String KEY_IJK_BIT_RATE_UI = "bitrate";

    private final MediaFormat mediaFormat;

    public IjkMediaFormat(MediaFormat mediaFormat) {
        this.mediaFormat = mediaFormat;
    }

    @Override
    public String getString(String name) {
        if (mediaFormat == null) {
            return null;
        }
        String key = KEY_IJK_CODEC_NAME_UI.equals(name) ? MediaFormat.KEY_MIME : name;
        return mediaFormat.containsKey(key) ? mediaFormat.getString(key) : null;
    }

    @Override
    public int getInteger(String name) {
        if (mediaFormat == null) {
            return 0;
        }
        String key = KEY_IJK_BIT_RATE_UI.equals(name) ? MediaFormat.KEY_BIT_RATE : name;
        try {
            return mediaFormat.containsKey(key) ? mediaFormat.getInteger(key) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
