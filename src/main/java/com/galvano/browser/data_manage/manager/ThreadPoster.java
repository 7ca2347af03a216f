/*
 * Passes a runnable unchanged to AsyncRunner.execute; it has no other behaviour.
 */
package com.galvano.browser.data_manage.manager;

import com.galvano.browser.utils.AsyncRunner;

public class ThreadPoster {
    public static void postToWorkerThread(Runnable target) {
        AsyncRunner.execute(target);
    }
}
