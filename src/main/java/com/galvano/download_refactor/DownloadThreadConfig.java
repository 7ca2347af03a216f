package com.galvano.download_refactor;

import com.galvano.browser.model.impl.BrowserSettings;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The threads downloads run on: as many transfers run at once as there are threads, the others
 * wait their turn. The count starts from the "max download files" setting.
 */
public class DownloadThreadConfig {
    private static DownloadThreadConfig instance;
    private static int threadCount = -1;

    private final ThreadPoolExecutor executor;

    private DownloadThreadConfig(int count) {
        executor = new ThreadPoolExecutor(count, count, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static synchronized DownloadThreadConfig getInstance() {
        if (instance == null) {
            if (threadCount <= 0) {
                threadCount = Math.max(1, BrowserSettings.getInstance().getMaxDownloadFileNum());
            }
            instance = new DownloadThreadConfig(threadCount);
        }
        return instance;
    }

    public static synchronized void setThreadCount(int count) {
        if (count <= 0) {
            return;
        }
        threadCount = count;
        if (instance != null) {
            ThreadPoolExecutor executor = instance.executor;
            if (count > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(count);
                executor.setCorePoolSize(count);
            } else {
                executor.setCorePoolSize(count);
                executor.setMaximumPoolSize(count);
            }
        }
    }

    Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    /**
     * Stops every thread; the next getInstance starts a new set.
     */
    public void shutdown() {
        synchronized (DownloadThreadConfig.class) {
            executor.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
