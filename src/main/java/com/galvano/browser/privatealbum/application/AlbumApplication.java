/*
 * Stores the application instance in a private static field when the application is created.
 */
package com.galvano.browser.privatealbum.application;

import android.app.Application;
import android.content.Context;

public class AlbumApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
