package com.galvano.file;

import com.galvano.log.DebugLog;

/**
 * Logger for the float-video (WebView/Chromium) checks; the lines go to DebugLog and its log file.
 */
public class BlueLogger {

    public static void log(String tag, String msg) {
        DebugLog.log(tag, msg);
    }
}
