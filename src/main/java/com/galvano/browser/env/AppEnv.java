package com.galvano.browser.env;

import android.content.Context;

/**
 * The channel ids sent with reports: pid is the main channel, pid2 the sub channel.
 */
public class AppEnv {

    public static String getPid(Context context) {
        return ChannelStore.getChannel(context);
    }

    public static String getPid2(Context context) {
        return ChannelStore.getSubChannel(context);
    }
}
