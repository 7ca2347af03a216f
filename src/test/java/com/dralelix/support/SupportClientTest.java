/*
 * Tests SupportClient on a config file the test writes itself, with TestEnvironment naming the
 * files and limits and an ISupportContext built here. One test checks per-event sampling and
 * wifi-only rules against the analytics log that firebaseLog collects. Another runs a local
 * HttpServer as the report server; records kept offline must be posted on a connectivity change,
 * kept when the server answers 500, and deleted after 200. A third checks that init with no
 * environment leaves the client uninitialized and reports refused. The server is stopped after
 * each test.
 */
package com.dralelix.support;

import static com.galvano.browser.AnalyticsTest.firebaseLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The reporter's client on a config of its own (the files its Environment names are not in the assets, so the
 * config written here stays): the per-event INI sections hold events back, records kept without a network go to
 * the report server as a batch, and a failed batch is kept for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportClientTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The client id "cid1" given here is what the upload test looks for in the posted body as
     * cid=cid1.
     */
    private static ISupportContext supportContext(final Context context, final KSupportEnv.Environment env) {
        return new ISupportContext() {
            public String getParams() { return ""; }
            public Context getContext() { return context; }
            public Boolean isDebug() { return false; }
            public KSupportEnv.Environment getEnvironment() { return env; }
            public String getClientId() { return "cid1"; }
        };
    }

    /**
     * Every file the client writes gets a "test_" name. The records file lives in test_cache, the
     * folder the upload test watches.
     */
    private static class TestEnvironment implements KSupportEnv.Environment {
        public String getDataFileName() { return "test_kfmt.dat"; }
        public String getConfigFileName() { return "test_kctrl.dat"; }
        public String getCacheDirName() { return "test_cache"; }
        public String getPreferencesName() { return "test_pref"; }
        public int getCacheLimit() { return 2000; }
        public int getBatchLimit() { return 500; }
        public int getShortInterval() { return 300000; }
        public int getLongInterval() { return 1800000; }
    }

    /**
     * A one-key map, so a logged event reads "{k=v}" in the log.
     */
    private static HashMap<String, String> params(String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("k", value);
        return map;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each round
     * so posted work runs. It returns quietly on timeout and leaves the assertions that follow to
     * fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void iniSectionsHoldEventsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the device's sampling digit: the last hex digit of its Android id
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e5493");
        try (Writer w = new FileWriter(new File(context.getFilesDir(), "test_kctrl.dat"))) {
            // ev_zero, ev_ten and ev_half differ only in probability. ev_wifi and ev_any have no
            // probability line and differ only in wifionly.
            w.write("[common]\nproduct=138\n[ev_zero]\nprobability=0\n[ev_ten]\nprobability=10\nwifionly=0\n"
                    + "[ev_half]\nprobability=50\nwifionly=0\n[ev_wifi]\nwifionly=1\n[ev_any]\nwifionly=0\n");
        }
        SupportClient client = new SupportClient();
        client.init(supportContext(context, new TestEnvironment()));
        // the device is on a mobile network
        assertFalse(client.report(params("v"), "ev_zero", false));
        assertFalse("digit 3 is past 10%", client.report(params("v"), "ev_ten", false));
        assertTrue("digit 3 is within 50%", client.report(params("v"), "ev_half", false));
        // A wifi-only event is held back on mobile unless the third argument asks for it to be
        // sent at once, as the next line does.
        assertFalse(client.report(params("v"), "ev_wifi", false));
        assertTrue("sent at once over any network", client.report(params("v"), "ev_wifi", true));
        assertTrue(client.report(params("v"), "ev_any", false));
        String log = firebaseLog();
        assertFalse(log.contains("ev_zero"));
        assertFalse(log.contains("ev_ten"));
        assertTrue(log.contains("logEvent ev_half {k=v}"));
        // split with -1 keeps trailing empty pieces, so pieces minus one counts occurrences; only
        // the immediate ev_wifi report reached the log.
        assertEquals(1, log.split("logEvent ev_wifi ", -1).length - 1);
        assertTrue(log.contains("logEvent ev_any {k=v}"));
    }

    @Test
    public void recordsKeptOfflineGoToTheReportServerAndAFailedBatchIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Synchronized because the server's handler threads add bodies while the test thread reads
        // them.
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        // A one-element array lets the handler lambda read a status the test changes later; the
        // first batch gets 500.
        final int[] status = {500};
        // Port 0 lets the system pick a free port, read back through getAddress().getPort() for
        // the config.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", ex -> {
            bodies.add(ex.getRequestURI() + "\n" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // -1 sends the status with no response body.
            ex.sendResponseHeaders(status[0], -1);
            ex.close();
        });
        server.start();
        try (Writer w = new FileWriter(new File(context.getFilesDir(), "test_kctrl.dat"))) {
            // serverhttps points the client's uploads at the local server.
            w.write("[common]\nserverhttps=http://127.0.0.1:" + server.getAddress().getPort() + "/report\n"
                    + "[ev_any]\nwifionly=0\n");
        }
        SupportClient client = new SupportClient();
        client.init(supportContext(context, new TestEnvironment()));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // The real network info is saved for restoring later. With no network, even an immediate
        // report returns false and is written to the records file.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(client.report(params("v1"), "ev_any", true));
        File records = new File(context.getFilesDir(), "test_cache/records");
        assertTrue(records.exists());

        shadowOf(cm).setActiveNetworkInfo(active);
        // The connectivity change is what starts the upload of kept records.
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> bodies.size() >= 1);
        // The extra wait gives any retry time to arrive, so the count of exactly one means the
        // failed batch was not resent at once.
        Thread.sleep(300);
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0).contains("cid=cid1"));
        assertTrue(bodies.get(0).contains("table=ev_any&k=v1"));
        assertTrue("kept after the failure", records.exists());

        // With 200 the next change resends the same kept record, and the client then deletes the
        // file.
        status[0] = 200;
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> bodies.size() >= 2);
        // Deletion can lag the request, so it gets its own wait.
        waitFor(() -> !records.exists());
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(1).contains("table=ev_any&k=v1"));
        assertFalse("sent", records.exists());
    }

    /**
     * The 20-second timeout turns a report that blocks forever into a failure instead of a hung
     * run.
     */
    @Test(timeout = 20000)
    public void aFailedSetUpRefusesReportsInsteadOfBlocking() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SupportClient client = new SupportClient();
        client.init(supportContext(context, null));
        assertFalse(client.report(params("v"), "ev_any", true));
        assertFalse(client.isInited());
    }
}
