package com.galvano.browser.utils;

import android.os.AsyncTask;

public class AsyncRunner {

    /**
     * Runs the task on the shared AsyncTask thread pool.
     */
    public static void execute(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
