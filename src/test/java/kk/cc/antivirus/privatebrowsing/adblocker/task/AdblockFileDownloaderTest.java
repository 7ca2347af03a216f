/*
 * A loopback server answers every fetch of adblock_full.txt with whatever list and status the test
 * has set at that moment. This lets one test walk the downloader through a first fetch, the same
 * version, a server error and a newer version. After each accepted update, loadRules reads the
 * stored file again, and the blocker's answers show which list's rules are in force.
 */
package kk.cc.antivirus.privatebrowsing.adblocker.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import kk.cc.antivirus.privatebrowsing.adblock.AdBlocker;
import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig;
import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;
import kk.cc.antivirus.privatebrowsing.engine.PrivateBrowsingEngine;

/**
 * A rule list from the rules server (loopback) replaces the stored one only when its version is newer.
 */
@RunWith(RobolectricTestRunner.class)
public class AdblockFileDownloaderTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void newerListFromTheRulesServerReplacesTheOld() throws Exception {
        // One-element arrays let the handler lambda see later changes, since the locals it
        // captures must be effectively final.
        final String[] list = {"! Version: 5\n||ads.example.org^\n"};
        final int[] status = {200};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/adblock/adblock_full.txt", ex -> {
            byte[] b = list[0].getBytes("UTF-8");
            ex.sendResponseHeaders(status[0], b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(AdblockConfig.PREFS_NAME, 0).edit()
                .putString(AdblockConfig.KEY_RULE_SERVER, "http://127.0.0.1:" + server.getAddress().getPort() + "/adblock/")
                .commit();
        AdblockFileDownloader downloader = AdblockFileDownloader.getInstance();
        // Removes any list left in storage, so the first update does not meet an already stored
        // list.
        downloader.getRuleFile(RuleType.TYPE_FULL).delete();
        PrivateBrowsingEngine engine = new PrivateBrowsingEngine();
        AdBlocker blocker = engine.getAdBlocker();
        blocker.setEnabled(true);
        String page = "https://news.com/";

        // update returns true when it stores the list, and the reported version, 5, matches the
        // list's "! Version: 5" line.
        assertTrue(downloader.update(RuleType.TYPE_FULL));
        assertEquals(5, downloader.getRuleVersion(RuleType.TYPE_FULL));
        // The test calls loadRules after each accepted update, before it checks the blocker's
        // answers.
        assertTrue(engine.loadRules(RuleType.TYPE_FULL));
        assertNotNull(blocker.shouldInterceptRequest("http://ads.example.org/a.png", page));

        // Version 5 is served again and is not taken, since it is not newer than the stored one.
        assertFalse("the same version is kept", downloader.update(RuleType.TYPE_FULL));
        list[0] = "! Version: 6\n||other-ads.net^\n";
        // The server still sends the version 6 body with status 500, so update must refuse it on
        // the status alone.
        status[0] = 500;
        assertFalse("a failed fetch keeps the old list", downloader.update(RuleType.TYPE_FULL));
        assertEquals(5, downloader.getRuleVersion(RuleType.TYPE_FULL));
        status[0] = 200;
        // The same version 6 body, now with status 200, is taken because 6 is newer than the
        // stored 5.
        assertTrue(downloader.update(RuleType.TYPE_FULL));
        assertEquals(6, downloader.getRuleVersion(RuleType.TYPE_FULL));
        assertTrue(engine.loadRules(RuleType.TYPE_FULL));
        // Once version 6 is loaded, the old host passes and the new one is blocked, so the old
        // rules do not linger.
        assertNull(blocker.shouldInterceptRequest("http://ads.example.org/a.png", page));
        assertNotNull(blocker.shouldInterceptRequest("http://cdn.other-ads.net/a.png", page));
    }
}
