/*
 * Base that gives data managers handler thread 2 from TaskExecutor as their serial worker, along
 * with posting app messages and access to the application context.
 */
package com.galvano.browser.data_manage.manager;

import android.content.Context;
import android.os.Message;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.task.TaskExecutor;

public abstract class ThreadedDataManager extends BaseDataLoader<Object> {
    /**
     * Runs inline when already on handler thread 2, keeping order with the current task; otherwise
     * queues it on that thread.
     */
    protected void runOnHandlerThread(Runnable runnable) {
        if (isOnHandlerThread()) {
            runnable.run();
        } else {
            TaskExecutor.post(2, runnable);
        }
    }

    /**
     * Always posts, even from handler thread 2.
     */
    protected void runDelayed(Runnable runnable, long delay) {
        TaskExecutor.postDelayed(2, runnable, delay);
    }

    private boolean isOnHandlerThread() {
        return TaskExecutor.getHandler(2).getLooper().getThread().getId()
                == Thread.currentThread().getId();
    }

    protected void sendMessage(int what, Object data) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = data;
        BrowserApp.getInstance().sendMessage(msg);
    }

    protected Context getAppContext() {
        return BrowserApp.getAppContext();
    }
}
