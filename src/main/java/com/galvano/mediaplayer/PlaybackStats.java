package com.galvano.mediaplayer;

import android.app.Activity;

import com.galvano.browser.Analytics;

import java.util.HashMap;

/**
 * Player event reports. format, duration, fileType and codec describe the current media (set as
 * it is opened, cleared by reset) and go with every report.
 */
public class PlaybackStats {
    public static String format = "";
    public static int duration = 0;
    public static int fileType = 0;
    public static String codec = "";

    /**
     * action: 3 share, 4 lock, 5 unlock, 6 pause, 7 play, 9 open with, 10 bar seek, 11 volume,
     * 12 brightness, 13 gesture seek, 14 tap, 19 open error, 20 open with another app, 21/22 an
     * app chosen to share/open with. source: where the video was opened from.
     */
    public static void report(Activity activity, int action, int value, String path, int source) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        params.put("value", String.valueOf(value));
        params.put("source", String.valueOf(source));
        params.put("format", format == null ? "" : format);
        params.put("duration", String.valueOf(duration));
        params.put("filetype", String.valueOf(fileType));
        params.put("codec", codec == null ? "" : codec);
        Analytics.report("xpdownloader_video_player", params);
    }

    public static void reset() {
        format = "";
        duration = 0;
        fileType = 0;
        codec = "";
    }
}
