package com.galvano.mediaplayer;

import com.galvano.browser.Analytics;

import java.util.HashMap;

/**
 * Reports one track of an opened video: codec, bit rate, duration (µs), track type (1 video,
 * 2 audio, 3 other) and the file name (or the container format).
 */
public class VideoFileInfoReporter {

    public static void report(String codec, int bitrate, int durationUs, int trackType, String name) {
        HashMap<String, String> params = new HashMap<>();
        params.put("codec", codec == null ? "" : codec);
        params.put("bitrate", String.valueOf(bitrate));
        params.put("duration", String.valueOf(durationUs));
        params.put("tracktype", String.valueOf(trackType));
        params.put("name", name == null ? "" : name);
        Analytics.report("xpdownloader_video_fileinfo", params);
    }
}
