/*
 * A loopback HttpServer serves a one-rule full list, a preference points the browser at it, and
 * the test waits until the engine reports TYPE_FULL. It then passes requests to the same
 * WebViewClient the WebView uses. After that, the settings screen's switch must make the same
 * client let the ad URL through.
 */
package kk.cc.antivirus.privatebrowsing.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;

import com.galvano.browser.ADBlockActivity;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.privacy.fast.xpdownloader.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig;
import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;

/**
 * The running browser: its deferred set-up loads the rules and fetches the rules server's list, the web engine
 * asks the ad blocker about a page's requests, and the settings screen's switch turns blocking off. WebHostShadows
 * gives the icon database the host lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHostShadows.IconDatabase.class)
public class PBAdBlockerTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void pageRequestsPassTheAdBlockerUntilSwitchedOff() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() when the preference is written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/adblock/", ex -> {
            // Only a path ending in /adblock_full.txt gets the list. Any other file under
            // /adblock/ gets a 404, and the length -1 tells HttpServer that no body follows.
            byte[] b = ex.getRequestURI().getPath().endsWith("/adblock_full.txt")
                    ? "! Version: 2\n||ads.served.test^\n".getBytes("UTF-8") : new byte[0];
            ex.sendResponseHeaders(b.length > 0 ? 200 : 404, b.length > 0 ? b.length : -1);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the rules server address is stored before the activity
        // is built below.
        app.getSharedPreferences(AdblockConfig.PREFS_NAME, 0).edit().putString(AdblockConfig.KEY_RULE_SERVER,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/adblock/").commit();

        String page = "http://news.test/";
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
        MainController controller = activity.getMainController();
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so
        // posted work runs. It stops early once the engine reports TYPE_FULL, and the assertion
        // after it fails with a clear message if that never happens.
        for (int i = 0; i < 200 && controller.getPrivateBrowsingEngine().getRuleType() != RuleType.TYPE_FULL; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("the rules server's list is in use", RuleType.TYPE_FULL,
                controller.getPrivateBrowsingEngine().getRuleType());

        WebView webView = controller.getCurrentAndroidWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Confirms that the URL from the launch intent was loaded into the current WebView.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, page, null);
        WebResourceResponse blocked = client.shouldInterceptRequest(webView, "http://cdn.ads.served.test/ad.js");
        assertNotNull(blocked);
        // A blocked request gets a response whose data stream is empty, so the first read returns
        // -1.
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(webView, "http://news.test/style.css"));
        assertNull("the shipped list is replaced", client.shouldInterceptRequest(webView, "http://ad.doubleclick.net/x.js"));
        // The total is read before onPageFinished so the check can require exactly one more, for
        // this one page with a blocked request.
        int total = BrowserSettings.getInstance().getAdblockTotal();
        client.onPageFinished(webView, page);
        // Lets work that onPageFinished posted to the main looper run before the total is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a page with ads blocked counts", total + 1, BrowserSettings.getInstance().getAdblockTotal());

        ADBlockActivity screen = Robolectric.buildActivity(ADBlockActivity.class,
                new Intent().putExtra(ADBlockActivity.EXTRA_SOURCE, 2)).setup().get();
        Switch adblockSwitch = (Switch) screen.findViewById(R.id.adblock_switch);
        // Blocking is on at this point, so the switch on the freshly built screen must start
        // checked.
        assertTrue(adblockSwitch.isChecked());
        adblockSwitch.setChecked(false);
        // Runs any work the switch's change posted, before the same client is asked about the ad
        // URL again.
        shadowOf(Looper.getMainLooper()).idle();
        // The ad URL that was blocked above must now pass, with no response returned.
        assertNull(client.shouldInterceptRequest(webView, "http://cdn.ads.served.test/ad.js"));
    }
}
