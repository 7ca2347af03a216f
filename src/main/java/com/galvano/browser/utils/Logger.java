/*
 * Every call goes through one formatting step. The short names d, log and logFormat lead to debug,
 * i leads to info, and e and logError lead to error, so a change to the gate or to formatting
 * reaches all of them at once.
 */
package com.galvano.browser.utils;

import android.util.Log;

import com.galvano.log.DebugLog;

/**
 * Tagged logcat output. A message with arguments is a String.format pattern; without arguments it
 * is printed as given. Debug and info lines are printed only while DebugLog.debugEnabled is on;
 * warnings and errors always are.
 */
public class Logger {

    public static void d(String tag, String msg, Object... args) {
        debug(tag, msg, args);
    }

    public static void debug(String tag, String msg, Object... args) {
        if (DebugLog.debugEnabled) {
            Log.d(tag, format(msg, args));
        }
    }

    public static void log(String tag, String msg, Object... args) {
        debug(tag, msg, args);
    }

    public static void logFormat(String tag, String msg, Object... args) {
        debug(tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        info(tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        if (DebugLog.debugEnabled) {
            Log.i(tag, format(msg, args));
        }
    }

    public static void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        error(tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void logError(String tag, String msg, Object... args) {
        error(tag, msg, args);
    }

    private static String format(String msg, Object... args) {
        // A null message is logged as the text "null".
        if (msg == null) {
            return "null";
        }
        // With no arguments the message skips String.format, so a literal '%' in it is printed as
        // written instead of being read as a format specifier.
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }
}
