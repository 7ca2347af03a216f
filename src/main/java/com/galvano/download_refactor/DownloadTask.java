/*
 * Runs one HTTP download as a Runnable. setThreadConfig marks it running, reports 190 and submits
 * it to the config's threads; run then loops in transfer, which checks the network, connects with
 * a Range header when part of the file exists and copies the body while saving progress. Network
 * failures are retried with a growing delay; file errors and HTTP errors end the task at once.
 * cancel may come from any thread: it records a stop status under the object's lock, wakes a retry
 * wait and disconnects a live connection, and run reports that status as the final one.
 */
package com.galvano.download_refactor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.download_refactor.dinterface.IContinuingStatusChange;
import com.galvano.download_refactor.dinterface.IProgressChange;
import com.galvano.download_refactor.dinterface.IStatusChange;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

/**
 * One download: the HTTP transfer into filePath on a thread of DownloadThreadConfig. A transfer
 * that stops part way goes on from the byte reached with a Range request. Every status it moves
 * to (the raw codes DownloadErrorCodes reads) goes to the status listener, which stores it.
 */
public class DownloadTask implements Runnable {
    /**
     * numFailed must pass this count, so the sixth failure in a row ends the task with 495.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * Multiplied by the failure count: 3 s after the first failure, 6 s after the second, up to 15
     * s after the fifth.
     */
    private static final long RETRY_DELAY_MILLIS = 3000;
    /**
     * Progress is saved and reported at most once per this interval while bytes arrive.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public long taskId = -1;
    /**
     * The raw status of the last report; 190 is the status a new task reports.
     */
    public int status = 190;
    public int control;
    public String filePath;
    // The transfer writes filePath itself, so no temp file is made.
    public String tempPath;
    public String url;
    /**
     * Where the next attempt resumes, provided the file is at least this long.
     */
    public long downloadedBytes;
    /**
     * -1 while the size is unknown; a finished transfer of unknown length sets it to the bytes
     * received.
     */
    public long totalBytes = -1;
    /**
     * Total milliseconds spent copying, across all runs of the task.
     */
    public long downloadTime;

    public int numFailed;
    public String title;
    public String mimeType;
    public String referer;
    public String headers;
    /**
     * -1 has every bit set, so bit 1 is on and mobile data is allowed whatever the Wi-Fi-only
     * setting says.
     */
    public int allowedNetworkTypes = -1;
    public int virusStatus;

    private Context context;
    private ConnectivityHelper connectivity;
    private DownloadDatabase database;
    private IStatusChange statusListener;
    private IProgressChange progressListener;
    private IContinuingStatusChange continuingListener;

    private DownloadThreadConfig threadConfig;
    private Future<?> future;
    /**
     * True from setThreadConfig until run ends, or until cancel stops the task before run starts.
     */
    private boolean running;
    /**
     * True while run is inside transfer; cancel then leaves ending the task to run.
     */
    private boolean transferring;
    /**
     * Written under the lock but read without it in the copy loop, hence volatile; 0 means no stop
     * asked.
     */
    private volatile int stopStatus;
    /**
     * The live connection, kept so cancel can disconnect it from another thread.
     */
    private HttpURLConnection connection;

    public DownloadTask(Context context, ConnectivityHelper connectivity, DownloadDatabase database,
                        IStatusChange statusListener, IProgressChange progressListener,
                        IContinuingStatusChange continuingListener) {
        this.context = context;
        this.connectivity = connectivity;
        this.database = database;
        this.statusListener = statusListener;
        this.progressListener = progressListener;
        this.continuingListener = continuingListener;
    }

    /**
     * Forgets a stop asked of an earlier run.
     */
    public synchronized void resetState() {
        // A running task keeps its stop, so a pending cancel is not lost.
        if (!running) {
            stopStatus = 0;
        }
    }

    /**
     * Hands the task to the threads of config, where it waits its turn and then runs. The hand-over
     * is queued behind the work DownloadService has queued on thread 0, so a new task is in its
     * list before the task reports anything.
     */
    public void setThreadConfig(DownloadThreadConfig config) {
        threadConfig = config;
        // Check and set under the lock, so a second call while running neither reports nor submits
        // again.
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
            stopStatus = 0;
        }
        reportStatus(190);
        TaskExecutor.post(0, new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadTask.this) {
                    // A cancel between posting and this point has cleared running, so nothing is
                    // submitted.
                    if (running) {
                        future = threadConfig.submit(DownloadTask.this);
                    }
                }
            }
        });
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public void pause() {
        cancel(194);
    }

    /**
     * Ends the task with the given status (194 paused by the user, 197 waiting for Wi-Fi...). A
     * transfer under way stops at its next read. A task that may use the network it is on has no
     * Wi-Fi to wait for, so 197 leaves it running.
     */
    public void cancel(int reason) {
        // A task that may use the current network is left running.
        if (reason == 197 && checkNetwork() == 0) {
            return;
        }
        HttpURLConnection conn;
        synchronized (this) {
            if (!running) {
                // A task waiting for the network or to retry becomes paused.
                if (reason == 194 && DownloadErrorCodes.toErrorGroup(status) == 4 && status != 194) {
                    reportStatus(194);
                }
                return;
            }
            // Set before notifyAll, so a retry wait that wakes sees the stop and returns it.
            stopStatus = reason;
            notifyAll();
            // Queued but not yet in transfer: it is ended here, and run, if it still starts,
            // returns at its first check.
            if (!transferring) {
                running = false;
                if (future != null) {
                    // false does not interrupt; run's own check keeps a task that starts now from
                    // doing work.
                    future.cancel(false);
                }
                conn = null;
            } else {
                conn = connection;
            }
        }
        // Ended before it transferred, so the reason is final and reported now.
        if (conn == null && !isRunning()) {
            reportStatus(reason);
            return;
        }
        // Stopping while transferring: run reports the final status once transfer sees stopStatus.
        // This also covers a task between connections or in a retry wait, where conn is null.
        reportStatus(193);
        if (conn != null) {
            // Called outside the lock; disconnecting makes a blocked read fail, so copy ends
            // promptly.
            conn.disconnect();
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            // Already cancelled or never started, so nothing is reported from here.
            if (stopStatus != 0 || !running) {
                return;
            }
            transferring = true;
        }
        int result;
        try {
            result = transfer();
        } catch (Exception e) {
            // Any unexpected exception is reported as 491.
            result = 491;
        }
        synchronized (this) {
            // A stop asked at any point before this lock replaces the transfer's own result, 200
            // included.
            if (stopStatus != 0) {
                result = stopStatus;
            }
            running = false;
            transferring = false;
            connection = null;
        }
        // Progress is saved before the final status, so listeners that read the row see the last
        // byte counts.
        saveProgress();
        reportStatus(result);
    }

    private int transfer() {
        // Each pass is one attempt; only the IOException path loops back, and every other outcome
        // returns.
        while (true) {
            if (stopStatus != 0) {
                return stopStatus;
            }
            // Checked on every attempt, so a task waiting to retry ends with 196 or 197 once the
            // network becomes unusable.
            int networkStatus = checkNetwork();
            if (networkStatus != 0) {
                return networkStatus;
            }
            File file = new File(filePath);
            // Already all there, as a saved base64 image or a finished file started again.
            if (totalBytes > 0 && downloadedBytes >= totalBytes && file.length() == totalBytes) {
                return 200;
            }
            try {
                return connectAndCopy(file);
            } catch (FileError e) {
                // Caught before IOException, which it extends: a disk failure ends the task with
                // 492 and is never retried.
                return 492;
            } catch (IOException e) {
                // A disconnect from cancel also shows up as an IOException; the stop status wins
                // over a retry.
                if (stopStatus != 0) {
                    return stopStatus;
                }
                // A read that failed because the network went away becomes a wait status, not a
                // counted failure.
                networkStatus = checkNetwork();
                if (networkStatus != 0) {
                    return networkStatus;
                }
                numFailed++;
                if (database != null) {
                    // The count is stored, so it survives in the table between runs.
                    database.saveFailures(taskId, numFailed);
                }
                if (numFailed > MAX_RETRIES) {
                    return 495;
                }
                // 195 is reported for the time spent waiting before the next attempt.
                reportStatus(195);
                synchronized (this) {
                    try {
                        // cancel's notifyAll ends this wait early; after a stop the wait is
                        // skipped and the next pass returns the stop.
                        if (stopStatus == 0) {
                            wait(RETRY_DELAY_MILLIS * numFailed);
                        }
                    } catch (InterruptedException ie) {
                        return 195;
                    }
                }
            }
        }
    }

    /**
     * 0 when this network may be used, else the status to wait with: 196 no network, 197 mobile
     * data while only Wi-Fi is allowed.
     */
    private int checkNetwork() {
        // Without a connectivity helper every network counts as usable.
        if (connectivity == null) {
            return 0;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 196;
        }
        // Mobile data is refused only when bit 1 of allowedNetworkTypes is off, the Wi-Fi-only
        // setting is on and the url is not whitelisted; all three must hold.
        if (info.getType() != ConnectivityManager.TYPE_WIFI && (allowedNetworkTypes & 1) == 0
                && BrowserSettings.getInstance().isWifiDownloadOnly()
                && !MobileUrlWhitelist.getInstance().contains(url)) {
            return 197;
        }
        return 0;
    }

    private int connectAndCopy(File file) throws IOException {
        // Resumes only if the file holds at least the bytes counted; with 5000 counted and a
        // 4000-byte file the copy starts over from 0.
        long offset = downloadedBytes > 0 && file.length() >= downloadedBytes ? downloadedBytes : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Registering under the lock with a stop check means cancel either sees this connection or
        // the stop is seen here.
        synchronized (this) {
            if (stopStatus != 0) {
                return stopStatus;
            }
            connection = conn;
        }
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            addRequestHeaders(conn);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            // Only a 206 answer to a Range request counts as resumed.
            boolean resumed = offset > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            // 416: the server refused the range.
            if (code == 416) {
                return 489;
            }
            if (code != HttpURLConnection.HTTP_OK && !resumed) {
                // A 3xx answer still present after redirects were followed becomes 493; any other
                // code is returned as the status itself, for example 404.
                return code >= 300 && code < 400 ? 493 : code;
            }
            if (!resumed) {
                // The server ignored the range and sent the whole body, so the copy starts over
                // and truncates the file to 0.
                offset = 0;
            }
            long length = conn.getContentLengthLong();
            // A resume from 5000 with a 3000-byte body gives a total of 8000; no length header
            // leaves the total unknown.
            totalBytes = length >= 0 ? offset + length : -1;
            if (continuingListener != null) {
                continuingListener.onContinuingStatusChange(taskId, resumed ? 1 : 0);
            }
            // Only the bytes still to come must fit, so with 8000 total from 5000 the folder needs
            // 3000 free.
            if (totalBytes > 0 && DownloadDirectory.getAvailableSpace(file.getParent()) < totalBytes - offset) {
                return 198;
            }
            downloadedBytes = offset;
            // 192 is reported only after the answer passed all checks above.
            reportStatus(192);
            copy(conn.getInputStream(), file, offset);
            // The loop in copy stops early on a stop; this returns it instead of judging the short
            // file.
            if (stopStatus != 0) {
                return stopStatus;
            }
            if (totalBytes > 0 && downloadedBytes < totalBytes) {
                // A body shorter than announced goes to the retry path in transfer, which resumes
                // from downloadedBytes.
                throw new IOException("connection closed at " + downloadedBytes + " of " + totalBytes);
            }
            if (totalBytes < 0) {
                totalBytes = downloadedBytes;
            }
            // A finished transfer clears the failure count and sends a last progress report with
            // speed 0.
            numFailed = 0;
            progressListenerReport(0);
            return 200;
        } finally {
            // Runs on every path, the early returns included.
            conn.disconnect();
        }
    }

    private void addRequestHeaders(HttpURLConnection conn) {
        if (headers != null) {
            // Each line is "Name: value"; a line without a name before the colon or with an empty
            // value is skipped.
            for (String line : headers.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String value = line.substring(colon + 1).trim();
                    if (!value.isEmpty()) {
                        conn.setRequestProperty(line.substring(0, colon).trim(), value);
                    }
                }
            }
        }
        // A Referer or User-Agent among the stored headers wins over the referer field and the
        // default agent.
        if (conn.getRequestProperty("Referer") == null && referer != null && !referer.isEmpty()) {
            conn.setRequestProperty("Referer", referer);
        }
        if (conn.getRequestProperty("User-Agent") == null) {
            conn.setRequestProperty("User-Agent", DownloadDefaults.userAgent);
        }
    }

    private void copy(InputStream in, File file, long offset) throws IOException {
        RandomAccessFile out;
        try {
            out = new RandomAccessFile(file, "rw");
            // Cutting the file to offset drops any tail beyond the resume point, so stale bytes
            // are never kept after the new data.
            out.setLength(offset);
            out.seek(offset);
        } catch (IOException e) {
            // Opening or positioning the file failed: a file error, not a network one.
            throw new FileError();
        }
        long startTime = System.currentTimeMillis();
        // Time spent in earlier runs is added to this run's time.
        long timeBase = downloadTime;
        long lastReport = startTime;
        long lastBytes = downloadedBytes;
        byte[] buffer = new byte[8192];
        try {
            int n;
            // The stop flag is read between reads, so a pause ends the loop at the next read even
            // if disconnect has not yet broken it.
            while (stopStatus == 0 && (n = in.read(buffer)) != -1) {
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    // Write failures are turned into FileError so transfer does not retry them
                    // like a read failure.
                    throw new FileError();
                }
                downloadedBytes += n;
                long now = System.currentTimeMillis();
                downloadTime = timeBase + (now - startTime);
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                    // Bytes per second since the last report: 256000 bytes over 500 ms gives
                    // 512000.
                    long speed = (downloadedBytes - lastBytes) * 1000 / (now - lastReport);
                    lastReport = now;
                    lastBytes = downloadedBytes;
                    saveProgress();
                    progressListenerReport(speed);
                }
            }
        } finally {
            // Both streams close on every path; bytes already written stay for a later resume.
            in.close();
            out.close();
        }
    }

    private void progressListenerReport(long speed) {
        if (progressListener != null) {
            progressListener.onProgressChanged(taskId, downloadedBytes, totalBytes, speed);
        }
    }

    private void saveProgress() {
        if (database != null && taskId != -1) {
            database.saveProgress(taskId, downloadedBytes, totalBytes, downloadTime);
        }
    }

    private void reportStatus(int newStatus) {
        // The field is set before the listener runs, so the listener reads the new status.
        status = newStatus;
        if (statusListener != null) {
            statusListener.onStatusChanged(taskId, newStatus);
        }
    }

    public DownloadInfo toDownloadInfo() {
        DownloadInfo info = new DownloadInfo();
        info.id = taskId;
        // The raw status is split into its group and detail code, the form DownloadInfo carries.
        info.status = DownloadErrorCodes.toErrorGroup(status);
        info.reason = DownloadErrorCodes.toErrorCode(status);
        info.url = url;
        info.path = filePath;
        info.title = title;
        info.mimeType = mimeType;
        info.currentBytes = downloadedBytes;
        info.totalBytes = totalBytes;
        info.virusStatus = virusStatus;
        return info;
    }

    /**
     * The file could not be written, as opposed to the network failing.
     */
    private static class FileError extends IOException {
    }
}
