/*
 * Keeps unsent records in one cache file and uploads them in batches. init must run first, since
 * it sets the client and the cache file the other methods use. addRecord appends a line under the
 * object's lock. onNetworkChanged checks the network and the time since the last batch, takes the
 * uploading flag and starts one thread. On that thread, uploadAll takes the head of the file under
 * the lock and posts it outside the lock. After a successful post it removes from the file's
 * current contents only the records that are still there.
 */
package com.dralelix.support;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the records that could not be sent for want of a network, and posts them in batches to the
 * report server of the config ([common] serverhttps) once the network is back: on wifi after the
 * short interval since the last batch, on other networks after the long one. Records stay cached
 * until the server answers 200, so a failed batch is sent again on the next network change.
 */
public class BatchReporter {
    private static final String TAG = "KSupportBatch";

    private SupportClient client;
    private Context context;
    private ServerConfig serverConfig;
    private String clientId;
    private ReportTimeStore timeStore;
    private File cacheFile;
    private boolean uploading = false;

    public void init(SupportClient client, Context context, ServerConfig serverConfig, String clientId,
            ReportTimeStore timeStore) {
        this.client = client;
        this.context = context;
        this.serverConfig = serverConfig;
        this.clientId = clientId;
        this.timeStore = timeStore;
        // The cache directory is a subdirectory of the app's files directory named by the
        // environment, and the file inside it is "records".
        File dir = new File(context.getFilesDir(), client.getEnvironment().getCacheDirName());
        dir.mkdirs();
        cacheFile = new File(dir, "records");
    }

    /**
     * Caches one record as a query-string line, dropping the oldest beyond the cache limit.
     */
    public synchronized void addRecord(HashMap<String, String> params, String table) {
        // Keys and values are URL-encoded, so '&', '=' and line breaks can't split a record: table
        // "ev" with {a: "x y"} gives "table=ev&a=x+y". Parameter order follows the HashMap.
        StringBuilder line = new StringBuilder("table=").append(encode(table));
        for (Map.Entry<String, String> e : params.entrySet()) {
            line.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // The whole file is read and rewritten on each add; the oldest record is at index 0.
        List<String> records = readRecords();
        records.add(line.toString());
        int limit = client.getEnvironment().getCacheLimit();
        // With limit 3 and 3 cached records, the add makes 4 and the first one is dropped; a limit
        // of 0 empties the list, and writeRecords then deletes the file.
        while (records.size() > limit) {
            records.remove(0);
        }
        writeRecords(records);
    }

    public void onNetworkChanged() {
        if (!NetworkUtils.isNetworkConnected(context)) {
            return;
        }
        KSupportEnv.Environment env = client.getEnvironment();
        long interval = NetworkUtils.isWifiConnected(context) ? env.getShortInterval() : env.getLongInterval();
        // The last batch time changes only after a successful batch, so after a failure the next
        // network change may retry at once.
        if (System.currentTimeMillis() - timeStore.getLastBatchReportTime() < interval) {
            return;
        }
        // The flag is tested and set under the lock so at most one upload thread runs. A missing
        // file means nothing is cached, because writeRecords deletes it when it empties.
        synchronized (this) {
            if (uploading || !cacheFile.exists()) {
                return;
            }
            uploading = true;
        }
        new Thread("KSC-batchReport") {
            @Override
            public void run() {
                try {
                    uploadAll();
                } finally {
                    synchronized (BatchReporter.this) {
                        uploading = false;
                    }
                }
            }
        }.start();
    }

    private void uploadAll() {
        String url = serverConfig.getServerUrl(1);
        // With no server URL, nothing is sent and the records stay cached.
        if (url == null || url.length() == 0) {
            return;
        }
        int limit = client.getEnvironment().getBatchLimit();
        while (true) {
            List<String> batch;
            synchronized (this) {
                List<String> records = readRecords();
                if (records.isEmpty()) {
                    return;
                }
                // The head is copied so it stays valid after the lock is released and addRecord
                // rewrites the file.
                batch = new ArrayList<String>(records.subList(0, Math.min(limit, records.size())));
            }
            // The post runs outside the lock, so addRecord is not held up by the network.
            boolean ok = post(url, batch);
            client.getCallback().onReportResult(ok, "batch", batch.size() + " records");
            if (!ok) {
                return;
            }
            // While the post ran, addRecord may have dropped old records, including sent ones.
            // skip counts the sent records no longer at the head. With batch [a,b,c] and file
            // [b,c,d], skip 0 fails and skip 1 matches, so 2 are removed. If nothing matches, skip
            // ends at batch.size() and nothing is removed.
            synchronized (this) {
                List<String> records = readRecords();
                int skip = 0;
                while (skip < batch.size()) {
                    List<String> rest = batch.subList(skip, batch.size());
                    if (records.size() >= rest.size() && records.subList(0, rest.size()).equals(rest)) {
                        break;
                    }
                    skip++;
                }
                records.subList(0, batch.size() - skip).clear();
                writeRecords(records);
            }
            // The loop goes on to the next batch until the file is empty or a post fails.
            timeStore.setLastBatchReportTime(System.currentTimeMillis());
        }
    }

    private boolean post(String url, List<String> batch) {
        HttpURLConnection conn = null;
        try {
            String target = url + (url.indexOf('?') >= 0 ? "&" : "?") + "cid=" + encode(clientId);
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            for (String line : batch) {
                writer.write(line);
                writer.write('\n');
            }
            // Closing the writer flushes the body before the response is read.
            writer.close();
            // Only 200 counts as success; a 204 or a 500 leaves the records cached.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w(TAG, "batch report failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private List<String> readRecords() {
        List<String> records = new ArrayList<String>();
        if (!cacheFile.exists()) {
            return records;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines, such as a trailing one, are not records.
                    if (line.length() > 0) {
                        records.add(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "can't read cached records: " + e);
        }
        return records;
    }

    private void writeRecords(List<String> records) {
        // Deleting rather than writing an empty file is what lets onNetworkChanged treat a missing
        // file as nothing to send.
        if (records.isEmpty()) {
            cacheFile.delete();
            return;
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(cacheFile), "UTF-8");
            try {
                for (String line : records) {
                    writer.write(line);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "can't write cached records: " + e);
        }
    }

    private static String encode(String s) {
        try {
            // null encodes as ""; the catch exists because encode declares
            // UnsupportedEncodingException, an IOException.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
