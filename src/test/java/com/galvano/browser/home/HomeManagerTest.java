/*
 * Serves a fixed home-data reply from a loopback server, starts the browser, and checks the home
 * data twice: the bundled data right after the start, then the server's data once the main looper
 * has been advanced past the start's delayed step. The served reply holds one entry, Fresh, which
 * must then show in the home manager's entries and in the grid's sites. The server is stopped in
 * finally.
 */
package com.galvano.browser.home;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.HomeEntry;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The home data of the running browser: the bundled data on the first start, the home-data server's
 * (on loopback) once the start has fetched it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeManagerTest {

    /**
     * Maps grid sites and home entries to titles; any item that is not a HomeSite is cast to
     * HomeEntry.
     */
    private static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<String>();
        for (Object item : items) {
            titles.add(item instanceof HomeSite ? ((HomeSite) item).title : ((HomeEntry) item).getTitle());
        }
        return titles;
    }

    @Test
    public void firstStartShowsBundledDataThenTheServersDataReplacesIt() throws Exception {
        // the server's reply holds the hot sites only; the hot words stay those of the bundled data
        final String reply = "{\"errno\":0,\"metadatas\":[{\"data_name\":\"hotKey\",\"version\":5,\"data\":"
                + "[{\"title\":\"Fresh\",\"url\":\"http://fresh.test/\"}]}]}";
        // Port 0 lets the system pick a free port, which is read back for the URLs below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/homedata", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both servers point at loopback before the activity starts; /update has no context
            // here, so update requests get a 404.
            BrowserSettings.getInstance().setHomeDataServer(base + "/homedata?v=1");
            BrowserSettings.getInstance().setUpdateServer(base + "/update");
            Robolectric.buildActivity(BrowserActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

            waitFor(() -> BrowserApp.getInstance().getHomeIndex().getSites() != null);
            // The grid shows four bundled sites and the add tile, whose title is empty.
            assertEquals("[Google, YouTube, Wikipedia, Amazon, ]", titles(BrowserApp.getInstance().getHomeIndex().getSites()).toString());
            HomeData bundled = HomeManager.getInstance().getHomeData();
            assertEquals("[Google, YouTube, Wikipedia, Amazon]", titles(bundled.getEntries()).toString());

            // the start's core step (5 s in) shows the home page, which fetches the home data
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // Polls until the home manager's data reports a total count of 5 before the fresh data
            // is read.
            waitFor(() -> HomeManager.getInstance().getHomeData().getTotalCount() == 5);
            HomeData fresh = HomeManager.getInstance().getHomeData();
            assertEquals("[Fresh]", titles(fresh.getEntries()).toString());
            assertEquals(2, fresh.getSubEntries().size());
            // and its sites join the home grid
            waitFor(() -> titles(BrowserApp.getInstance().getHomeIndex().getSites()).contains("Fresh"));
        } finally {
            // Stops the server even when an assertion fails, releasing its port.
            server.stop(0);
        }
    }
}
