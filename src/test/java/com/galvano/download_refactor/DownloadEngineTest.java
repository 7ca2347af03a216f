/*
 * KBrowserService runs in the test's process against a com.sun HttpServer on a free loopback port,
 * after the download code's static singletons are reset by reflection. Tests send intents through
 * ServiceController.startCommand and then poll the list of received broadcasts with waitFor, which
 * idles the main looper each round until a matching broadcast arrives or 30 s pass. Server
 * threads, download threads and the test thread share the ranges and broadcasts lists and the
 * errorStatus and slow flags, so the lists are synchronized and the flags volatile. downloadJobs
 * is one sequence whose steps build on each other, with the Wi-Fi-only step last because it leaves
 * that setting on.
 */
package com.galvano.download_refactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.galvano.browser.KBrowserService;
import com.galvano.browser.model.impl.BrowserSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kk.cc.antivirus.common.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The download engine as it runs in ":kbrowser_service": KBrowserService gets the intents the UI
 * process sends, DownloadService and DownloadManagerImp run the tasks against a loopback HTTP
 * server, and the answers come back as "xpdownloader_action_broadcast" broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    /**
     * 300 KiB is 307,200 bytes: exactly 75 chunks of 4096.
     */
    private static final int SIZE = 300 * 1024;

    /**
     * Filled from seed 7 in setUp so the served bytes are the same every run and the file
     * comparisons are exact.
     */
    private final byte[] content = new byte[SIZE];
    /**
     * The Range header of each file request, "" when absent; the resume step looks for the exact
     * "bytes=N-" entry.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Status /broken.bin answers with; setting it to 200 makes that path serve the file instead.
     */
    private volatile int errorStatus = 500;
    /**
     * Adds 40 ms after each chunk, about 3 s for 75 chunks, so a pause click lands mid-download.
     */
    private volatile boolean slow;
    private HttpServer server;
    private String base;
    private File dir;
    private Application app;
    private ServiceController<KBrowserService> service;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(content);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", this::serveFile);
        // A 302 to /typed with no body, -1 meaning no response body.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/typed");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // No body, only the type and disposition headers that FetchUrlMimeType reads.
        server.createContext("/typed", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip; charset=binary");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"pack.zip\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/broken.bin", exchange -> {
            if (errorStatus == 200) {
                serveFile(exchange);
                return;
            }
            exchange.sendResponseHeaders(errorStatus, -1);
            exchange.close();
        });
        // A cached pool lets a slow transfer run while other requests, such as the resume, are
        // served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // Singletons an earlier test of this JVM may have bound to its own application.
        reset(DownloadService.class, "instance", null);
        reset(DownloadService.class, "initialized", false);
        reset(com.galvano.download_refactor.db.DownloadProvider.class, "instance", null);
        reset(DownloadDatabase.class, "helper", null);
        reset(DownloadThreadConfig.class, "instance", null);
        reset(com.galvano.download_refactor.netstatus_manager.NetStatusDispatcher.class, "instance", null);
        reset(com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist.class, "instance", null);
        // The notifier is given this application's NotificationManager so the tests find the
        // notifications where they look.
        reset(com.galvano.download_refactor.notification.DownloadNotifier.class, "notificationManager",
                app.getSystemService(Context.NOTIFICATION_SERVICE));
        // This test plays the download service's own process.
        NetworkUtils.setProcessName(app.getPackageName() + ":kbrowser_service");
        // Wi-Fi is reported so no download waits for a network until the Wi-Fi-only step.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        // 2^19 free blocks, ample for the 300 KiB files.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);

        // Registered before the service is created so no broadcast from startup is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("xpdownloader_action_broadcast"));
        // Only created here; each intent is delivered later through send.
        service = Robolectric.buildService(KBrowserService.class).create();
    }

    /**
     * Sets a static field by name through reflection; a field missing by that name throws
     * NoSuchFieldException and fails setUp.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() {
        // stop(0) returns at once, cutting off any transfer still running.
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws java.io.IOException {
        // Only the start of the range is used: "bytes=1234-" gives from 1234 and a 206 with "bytes
        // 1234-307199/307200" and 305,966 bytes.
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
            exchange.sendResponseHeaders(206, SIZE - from);
        } else {
            // Without a Range header the whole file is sent with 200.
            exchange.sendResponseHeaders(200, SIZE);
        }
        OutputStream out = exchange.getResponseBody();
        try {
            // Chunks run from the start offset in 4096-byte steps; Math.min trims the last one
            // when the offset is not a multiple of 4096.
            for (int i = from; i < SIZE; i += 4096) {
                out.write(content, i, Math.min(4096, SIZE - i));
                out.flush();
                if (slow) {
                    Thread.sleep(40);
                }
            }
        } catch (Exception e) {
            // the client went away: a pause
        } finally {
            exchange.close();
        }
    }

    /**
     * Changes only the reported network; the download code learns of it from the
     * CONNECTIVITY_ACTION broadcast the test sends separately.
     */
    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void send(Intent intent) {
        // Every intent goes through startCommand with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private void click(long id) {
        // The id is narrowed to int for the extra; the idle runs the receiver before the click
        // returns.
        app.sendBroadcast(new Intent("com.galvano.intent.action.download_nofity_onclick")
                .putExtra("download_notification_status_key_id", (int) id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The destination is set on the request before it is sent to the service.
     */
    private long start(String path, String name) {
        Request request = new Request(Uri.parse(base + path));
        request.setDestinationInExternalDir(dir.getAbsolutePath(), name);
        // The count taken before sending makes waitFor look only at broadcasts after this start;
        // the type-4 broadcast carries the new id.
        int seen = broadcasts.size();
        send(new Intent("START_DOWNLOAD_FILE").putExtra("xpdownloader_request", request));
        Intent added = waitFor(seen, 4, -1, -1);
        return added.getLongExtra("xpdownloader_id", -1);
    }

    /** The first broadcast from index "from" of the given type (and, for status, id and group). */
    private Intent waitFor(int from, int type, long id, int status) {
        // Each round idles the main looper so posted broadcasts are delivered, then scans under
        // the list's lock, which synchronizedList needs for iteration.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (broadcasts) {
                for (int i = from; i < broadcasts.size(); i++) {
                    Intent intent = broadcasts.get(i);
                    if (intent.getIntExtra("xpdownloader_broadcast_type", -1) != type) {
                        continue;
                    }
                    // A missing id reads as -2, which never equals a real id; -1 in the arguments
                    // means any id or status.
                    if (id != -1 && intent.getLongExtra("xpdownloader_id", -2) != id) {
                        continue;
                    }
                    if (status != -1 && intent.getIntExtra("xpdownloader_status", -1) != status) {
                        continue;
                    }
                    return intent;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails with the wanted type, status and id after 30 s without a match.
        throw new AssertionError("no broadcast of type " + type + " status " + status + " for " + id);
    }

    @Test
    public void downloadJobs() throws Exception {
        // Turned off first; the last step turns Wi-Fi-only on through the service.
        BrowserSettings.getInstance().setWifiDownloadOnly(false);

        // A download completes into the folder with the name and size the server gives.
        int seen = broadcasts.size();
        long id = start("/file.bin", "file.bin");
        // Type 1 with status 8 is the broadcast this test treats as the finished download.
        waitFor(seen, 1, id, 8);
        File file = new File(dir, "file.bin");
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertNotNull(DownloadService.getInstance().getTask(id));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is 0x1000 plus the download id: id 1 gives 4097.
        assertNotNull(shadowOf(notifications).getNotification(0x1000 + (int) id));

        // A click on the finished download's notification opens the file in the browser.
        click(id);
        // The click started an activity with START_INTENT_TYPE 1 and the finished file's
        // DownloadInfo.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("START_INTENT_TYPE", -1));
        assertEquals(file.getAbsolutePath(), ((DownloadInfo) open.getSerializableExtra("xpdownloader_item_info")).path);

        // A click pauses the running download, and the next click resumes it from the byte
        // reached.
        slow = true;
        seen = broadcasts.size();
        long paused = start("/file.bin", "paused.bin");
        // The type-2 broadcast for this id is awaited before the click so the pause hits a running
        // download.
        waitFor(seen, 2, paused, -1);
        click(paused);
        // Status 4 with reason 14 is the paused state this click is expected to produce.
        Intent pause = waitFor(seen, 1, paused, 4);
        assertEquals(14, pause.getIntExtra("download_reason", -1));
        File part = new File(dir, "paused.bin");
        // The bytes on disk at the pause are the offset the resume request must ask for.
        long reached = part.length();
        assertTrue(reached > 0 && reached < SIZE);
        // slow is turned off so the resumed download finishes quickly.
        slow = false;
        seen = broadcasts.size();
        click(paused);
        waitFor(seen, 1, paused, 8);
        // The resume asked for the range starting exactly at the paused length, and the joined
        // file matches the served bytes.
        assertTrue(ranges.contains("bytes=" + reached + "-"));
        assertArrayEquals(content, Files.readAllBytes(part.toPath()));

        // A server error ends failed with its reason; restart starts it again.
        seen = broadcasts.size();
        long broken = start("/broken.bin", "broken.bin");
        Intent failed = waitFor(seen, 1, broken, 16);
        // The 500 from /broken.bin ends the download failed (status 16) with reason 1000.
        assertEquals(1000, failed.getIntExtra("download_reason", -1));
        // From now on /broken.bin serves the whole file, so the restart can complete.
        errorStatus = 200;
        seen = broadcasts.size();
        send(new Intent("RESTART_DOWNLOAD").putExtra("xpdownloader_id", broken));
        waitFor(seen, 1, broken, 8);
        assertEquals(SIZE, new File(dir, "broken.bin").length());

        // Delete removes the record, with the file when asked.
        send(new Intent("DELETE_DOWNLOAD").putExtra("xpdownloader_id", new long[] { broken })
                .putExtra("xpdownloader_delete_file", true));
        // Deletion happens asynchronously, so the task is polled for up to 10 s until getTask
        // returns null.
        long end = System.currentTimeMillis() + 10000;
        while (DownloadService.getInstance().getTask(broken) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(DownloadService.getInstance().getTask(broken));
        assertFalse(new File(dir, "broken.bin").exists());

        // Wi-Fi only: on mobile data the download waits for Wi-Fi, and goes on once it is back.
        send(new Intent("SET_WIFI_DOWNLOAD_STATUS").putExtra("put_value", true));
        // Wi-Fi-only was switched on through the service; the network now turns to mobile and the
        // broadcast lets the download code see it.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        seen = broadcasts.size();
        long waiting = start("/file.bin", "wifi.bin");
        // On mobile data the new download stays at status 4 with reason 13 instead of starting.
        Intent queued = waitFor(seen, 1, waiting, 4);
        assertEquals(13, queued.getIntExtra("download_reason", -1));
        seen = broadcasts.size();
        // Back on Wi-Fi, the broadcast lets the waiting download run to completion.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(seen, 1, waiting, 8);
        assertEquals(SIZE, new File(dir, "wifi.bin").length());
    }

    /**
     * Tapping the finished notification of an APK installs it through the app's FileProvider,
     * since a file:// URI handed to the installer is refused on current Android.
     */
    @Test
    public void finishedApkNotificationOpensTheFileThroughTheFileProvider() throws Exception {
        BrowserSettings.getInstance().setWifiDownloadOnly(false);
        int seen = broadcasts.size();
        // The same bytes are saved under an .apk name; the server sends no Content-Type for
        // /file.bin.
        long id = start("/file.bin", "app.apk");
        waitFor(seen, 1, id, 8);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(notifications).getNotification(0x1000 + (int) id);
        assertNotNull(notification);
        // getSavedIntent reads the intent inside the notification's PendingIntent without firing
        // it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        // A content URI from the app's FileProvider authority, with a read grant so the installer
        // can open it.
        assertEquals("content", open.getData().getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fetchUrlMimeTypeFollowsRedirectAndReadsHeaders() throws Exception {
        // Slots for the final URL, MIME type and disposition; the length the callback gets is not
        // kept.
        final String[] result = new String[3];
        // The callback runs on another thread, so it writes the results under result's lock and
        // wakes the waiting test thread with notifyAll.
        com.galvano.download_refactor.handler.FetchUrlMimeType.fetch(base + "/moved", null, null, null,
                (url, mimeType, disposition, length) -> {
                    synchronized (result) {
                        result[0] = url;
                        result[1] = mimeType;
                        result[2] = disposition;
                        result.notifyAll();
                    }
                });
        // Waits in 100 ms slices for up to 10 s; wait releases the lock so the callback can write.
        synchronized (result) {
            long end = System.currentTimeMillis() + 10000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                result.wait(100);
            }
        }
        // The reported URL is the one after following the 302.
        assertEquals(base + "/typed", result[0]);
        // The charset parameter the server sent is dropped from the MIME type.
        assertEquals("application/zip", result[1]);
        assertEquals("attachment; filename=\"pack.zip\"", result[2]);
    }
}
