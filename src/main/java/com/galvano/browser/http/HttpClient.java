/*
 * Runs GET requests from HttpMsg objects on a shared pool of three daemon threads, so pending work
 * does not keep the process alive. send() hands out an increasing id, stores the task's Future
 * under it and returns at once; cancel() uses the id to drop or interrupt that task. On a worker,
 * execute() calls the callback's onStart, tries fetch() up to retryCount + 1 times, then calls
 * onError if the last try failed and onFinish in every case. readAll() is shared with
 * ClientMultipartFormPost.
 */
package com.galvano.browser.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs HttpMsg requests (GET) on a small thread pool. send returns an id that cancel takes.
 */
public class HttpClient {

    private static HttpClient instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Holds only tasks that are queued or running; each task removes its own entry when done. All
     * access is guarded by locking this map.
     */
    private final Map<Integer, Future<?>> running = new HashMap<Integer, Future<?>>();

    private int retryCount = 0;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int send(final HttpMsg msg) {
        final int id = nextId.getAndIncrement();
        // The put happens inside the lock, and the task's own remove waits for that lock, so even
        // a task that finishes at once cannot remove its entry before it has been added.
        synchronized (running) {
            running.put(id, executor.submit(new Runnable() {
                @Override
                public void run() {
                    execute(msg);
                    synchronized (running) {
                        running.remove(id);
                    }
                }
            }));
        }
        return id;
    }

    /**
     * Drops a request that has not run yet, or interrupts one that is running; its callback may
     * still get onError.
     */
    public void cancel(int id) {
        synchronized (running) {
            Future<?> future = running.remove(id);
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    private void execute(HttpMsg msg) {
        HttpMsg.HttpMsgCallback callback = msg.getCallback();
        if (callback != null) {
            callback.onStart();
        }
        HttpException error = null;
        // retryCount 2 gives up to three fetches. An IOException, including the one thrown for
        // status 400 or higher, leads to another try; a RuntimeException ends the loop at once.
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            try {
                fetch(msg, callback);
                // Clears an error from an earlier failed try, so onError is only called when the
                // final try failed.
                error = null;
                break;
            } catch (IOException e) {
                error = new HttpException(e.toString());
            } catch (RuntimeException e) {
                error = new HttpException(e.toString());
                break;
            }
            // Stops retrying after cancel() has interrupted this worker.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
            }
            callback.onFinish();
        }
    }

    private void fetch(HttpMsg msg, HttpMsg.HttpMsgCallback callback) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int status = conn.getResponseCode();
            HashMap<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // Keeps only the first value of each header name and skips the null key of the
                // status line.
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            if (status >= 400) {
                throw new IOException("HTTP status " + status);
            }
            byte[] body = readAll(conn.getInputStream());
            // getExpiration() is 0 when there is no Expires header, which gives a negative number
            // that is clamped to 0. A header 90.9 s ahead gives 90, because the division
            // truncates.
            int expire = (int) Math.max(0, (conn.getExpiration() - System.currentTimeMillis()) / 1000);
            // The body is read before this check, so a request with no callback still downloads
            // the full response.
            if (callback == null) {
                return;
            }
            if (msg.getResponseType() == HttpMsg.ResponseType.BINARY) {
                callback.onBinaryResponse(status, headers, expire, body);
            } else {
                callback.onResponse(status, headers, expire, new String(body, "UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even if a read fails.
            in.close();
        }
    }
}
