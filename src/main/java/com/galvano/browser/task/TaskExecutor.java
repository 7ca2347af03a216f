package com.galvano.browser.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Numbered handler threads shared by the whole process. Id 0 is the UI thread (the main looper);
 * ids 1 to 3 are background HandlerThreads, each created the first time it is asked for, so a
 * process that never called init still gets them. Runnables posted to one id run one after
 * another in order. execute(Runnable) without an id runs on a cached thread pool instead.
 */
public class TaskExecutor {
    private static final int THREAD_COUNT = 4;

    private static final HandlerThread[] threads = new HandlerThread[THREAD_COUNT];
    private static final Handler[] handlers = new Handler[THREAD_COUNT];
    private static ExecutorService pool;

    /**
     * Starts the background threads at once instead of on first use.
     */
    public static synchronized void init() {
        for (int i = 1; i < THREAD_COUNT; i++) {
            getHandler(i);
        }
    }

    /**
     * Quits the background threads once the work already queued on them is done, and waits a
     * little for it, so nothing that is released after this call is still in use by a task;
     * a later call for an id starts a new thread.
     */
    public static void release() {
        HandlerThread[] quitting = new HandlerThread[THREAD_COUNT];
        synchronized (TaskExecutor.class) {
            for (int i = 1; i < THREAD_COUNT; i++) {
                if (threads[i] != null) {
                    threads[i].quitSafely();
                    quitting[i] = threads[i];
                    threads[i] = null;
                }
                handlers[i] = null;
            }
            if (pool != null) {
                pool.shutdown();
                pool = null;
            }
        }
        for (HandlerThread thread : quitting) {
            if (thread != null) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static synchronized Handler getHandler(int id) {
        if (handlers[id] == null) {
            if (id == 0) {
                handlers[id] = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread thread = new HandlerThread("TaskExecutor-" + id);
                thread.start();
                threads[id] = thread;
                handlers[id] = new Handler(thread.getLooper());
            }
        }
        return handlers[id];
    }

    /**
     * The thread behind an id. Id 0 has no HandlerThread: the main thread's looper serves it, so
     * this starts background thread 1 or higher only.
     */
    public static synchronized HandlerThread getHandlerThread(int id) {
        getHandler(id);
        return threads[id];
    }

    public static Looper getLooper() {
        return getHandler(1).getLooper();
    }

    public static void post(int id, Runnable runnable) {
        getHandler(id).post(runnable);
    }

    public static void postDelayed(int id, Runnable runnable, long delayMillis) {
        getHandler(id).postDelayed(runnable, delayMillis);
    }

    public static void execute(int id, Runnable runnable) {
        post(id, runnable);
    }

    public static void submit(int id, Runnable runnable) {
        post(id, runnable);
    }

    public static synchronized void execute(Runnable runnable) {
        if (pool == null) {
            pool = Executors.newCachedThreadPool();
        }
        pool.execute(runnable);
    }
}
