package com.galvano.browser.utils;

import android.os.AsyncTask;

public class BackgroundTasks {

    /**
     * Queues the task on AsyncTask's serial executor, so background tasks run one at a time.
     */
    public static void execute(Runnable runnable) {
        AsyncTask.SERIAL_EXECUTOR.execute(runnable);
    }
}
