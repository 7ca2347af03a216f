package com.galvano.browser.env;

import android.content.Context;

/**
 * The install channel (the utm_source of the install referrer), kept in a multi-process
 * preferences file so the browser and the service process read the same value.
 */
public class ChannelStore {
    private static final String PREF_NAME = "channel";
    private static final String KEY_CHANNEL = "channel_1";
    private static final String KEY_SUB_CHANNEL = "channel_2";
    /** The channel of an install without a referrer. */
    static final String DEFAULT_CHANNEL = "XP";

    public static void saveChannel(Context context, String channel) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS).edit()
                .putString(KEY_CHANNEL, channel).commit();
    }

    public static String getChannel(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS)
                .getString(KEY_CHANNEL, DEFAULT_CHANNEL);
    }

    static String getSubChannel(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS)
                .getString(KEY_SUB_CHANNEL, "0");
    }
}
