/*
 * Runs the browser's start against a loopback HTTP server that a custom application installs
 * before the program's own onCreate, then checks the versions and contents the update step leaves
 * behind. The server's /update handler records the data-type name each request carries and answers
 * from a fixed table keyed by that name, while /icon.png only records that it was asked. Versions
 * are read on the data manager's thread and handed back through a latch. Both tests stop the
 * server in finally, since Robolectric builds a new application, and with it a new server, for
 * each test.
 */
package com.galvano.browser.data_manage.manager.update;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.KApplication;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.toolkit.ToolkitActivity;
import com.privacy.fast.xpdownloader.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start's data update: each data type asks the update server (on loopback) once for its new
 * version, and the data moves to it (quick-access sites, recommendations, search engines, whose
 * icons the engine choice loads); data that does not verify keeps the old version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateManagerTest.LoopbackApplication.class)
public class UpdateManagerTest {

    /** The data versions are read on the data manager's thread. */
    private static String version(final String type) throws Exception {
        // A one-element array lets the lambda, run on another thread, hand its result back;
        // countDown makes that write visible to the waiting caller.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.post(2, () -> {
            result[0] = DataManager.getInstance().getDataVerManager().getVersion(type);
            done.countDown();
        });
        // Fails the test rather than hanging if the posted task has not run within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static String reply(String request) {
        // A type is matched by its name standing alone as a form value between a blank line and
        // the next CRLF; quick_access gets version 2 with one site.
        if (request.contains("\r\n\r\nquick_access\r\n")) {
            return "{\"status\":1,\"ver\":\"2\",\"flag\":1,\"data\":\"[{\\\"title\\\":\\\"Loop\\\",\\\"url\\\":\\\"http://loop.test/\\\"}]\"}";
        }
        if (request.contains("\r\n\r\nrecommend\r\n")) {
            return "{\"status\":1,\"ver\":\"4\",\"flag\":1,\"data\":\"[{\\\"title\\\":\\\"R\\\",\\\"url\\\":\\\"http://r.test/\\\"}]\"}";
        }
        if (request.contains("\r\n\r\nsearch_engine\r\n")) {
            // The engine's icon URL points back at this server's /icon.png, so showing the engine
            // list makes a request the icon handler sees.
            return "{\"status\":1,\"ver\":\"9\",\"flag\":1,\"data\":\"[{\\\"name\\\":\\\"Loop\\\",\\\"icon_url\\\":\\\""
                    + LoopbackApplication.base() + "/icon.png\\\"}]\"}";
        }
        if (request.contains("\r\n\r\nkeyword_sensitive\r\n")) {
            // data that does not verify: the type keeps its version
            return "{\"status\":1,\"ver\":\"3\",\"flag\":0,\"data\":\"not json\"}";
        }
        // Any other type, such as night_mode, gets status 2 with no version or data.
        return "{\"status\":2}";
    }

    /**
     * The program's application with its update server on loopback before it starts: on a first
     * launch the data manager asks for the updates while the application starts.
     */
    public static class LoopbackApplication extends KApplication {
        /**
         * Every data-type name the /update handler saw, in arrival order; synchronized because the
         * server's thread adds while the test thread copies.
         */
        static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Written by the icon handler's thread and polled by the test, hence volatile.
         */
        static volatile boolean iconAsked;
        /**
         * Static so the tests and reply() reach the server this application instance started.
         */
        static HttpServer server;

        static String base() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void onCreate() {
            // Static state left by an earlier test's application is reset before this one's server
            // starts.
            asked.clear();
            iconAsked = false;
            try {
                // Port 0 lets the system pick a free port, which base() reads back.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/update", exchange -> {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Pulls the value of the form field called name out of the body, e.g. a body
                // holding name="name", a blank line, recommend and CRLF yields recommend; a body
                // without that field is recorded whole.
                asked.add(request.replaceAll("(?s).*name=\"name\"\r\n\r\n(\\w+)\r\n.*", "$1"));
                byte[] body = reply(request).getBytes(StandardCharsets.UTF_8);
                // The exact byte count is sent as the content length, so the reply is not chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.createContext("/icon.png", exchange -> {
                iconAsked = true;
                // A length of -1 sends no body; the 404 leaves the icon unloaded, but the request
                // itself is what the test waits for.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            server.start();
            // These must come before super.onCreate, as the comment above says the first launch
            // asks for updates while the application starts.
            BrowserSettings.init(this);
            BrowserSettings.getInstance().setUpdateServer(base() + "/update");
            super.onCreate();
        }
    }

    @Test
    public void theStartsUpdateMovesTheDataToItsNewVersion() throws Exception {
        try {
            // Home data goes to a path this server has no context for, so that fetch gets a 404
            // instead of data.
            BrowserSettings.getInstance().setHomeDataServer(LoopbackApplication.base() + "/homedata");
            Robolectric.buildActivity(BrowserActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            waitFor(() -> BrowserApp.getInstance().getHomeIndex().getSites() != null);
            // Read before the update step runs, so the last assert can show that the unverifiable
            // reply left it unchanged.
            String keywordVersion = version("keyword_sensitive");

            // past the start's core step (5 s in)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // Waits until all three types report the versions the server sent: 2, 4 and 9.
            waitFor(() -> "2".equals(version("quick_access")) && "4".equals(version("recommend"))
                    && "9".equals(version("search_engine")));
            waitFor(() -> {
                List<HomeSite> sites = BrowserApp.getInstance().getHomeIndex().getSites();
                // Six entries with the served site at index 4, just before the grid's last entry.
                return sites.size() == 6 && "http://loop.test/".equals(sites.get(4).url);
            });
            // The recommendation cache's first item must come from the served recommend data.
            assertEquals("http://r.test/", DataManager.getInstance().getRecommendDataProvider().getCachedItems().get(0).url);
            assertEquals(keywordVersion, version("keyword_sensitive"));
            // each data type is asked for once a start
            List<String> asked = new ArrayList<String>(LoopbackApplication.asked);
            // Sorted so the check does not hang on request order; a type asked for twice would
            // show as a repeated name and fail the comparison.
            Collections.sort(asked);
            assertEquals("[keyword_sensitive, night_mode, quick_access, recommend, search_engine]", asked.toString());
        } finally {
            // Stops the server even when an assertion fails, releasing its port.
            LoopbackApplication.server.stop(0);
        }
    }

    @Test
    public void theServedEnginesIconsLoadInTheEngineChoice() throws Exception {
        try {
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // Waits for the served engine list (version 9) before opening the choice.
            waitFor(() -> "9".equals(version("search_engine")));
            // Command 21 with the settings icon's drawable starts another activity, which the test
            // then builds from the started intent.
            browser.getMainController().executeCommand(21, Integer.valueOf(R.drawable.main_page_setting_icon));
            ToolkitActivity settings = Robolectric.buildActivity(ToolkitActivity.class,
                    shadowOf(browser).getNextStartedActivity()).setup().get();
            // Clicking the engine selector shows the engine list, whose icon load is expected to
            // reach /icon.png.
            settings.findViewById(R.id.se_select).performClick();
            waitFor(() -> LoopbackApplication.iconAsked);
        } finally {
            LoopbackApplication.server.stop(0);
        }
    }
}
