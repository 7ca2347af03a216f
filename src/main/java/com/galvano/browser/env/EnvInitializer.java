package com.galvano.browser.env;

import android.content.Context;

/**
 * Keeps the application context for the environment and takes the install channel that
 * KBrowserService receives (SET_CHANNEL).
 */
public class EnvInitializer {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setChannel(String channel) {
        Context context = appContext;
        if (context == null) {
            context = com.galvano.browser.KApplication.getInstance();
        }
        if (context != null) {
            ChannelStore.saveChannel(context, channel);
        }
    }
}
