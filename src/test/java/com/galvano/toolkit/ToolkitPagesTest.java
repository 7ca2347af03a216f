/*
 * Robolectric tests that open ToolkitActivity pages through the content-layout extra, press their
 * views, and check the shared singletons behind them: BrowserSettings, the home data in
 * DataManager, and HistoryDao. Pages that rely on browser-side state need a running
 * BrowserActivity, so those tests start one first, or open the page from the browser's own
 * command. Each switch test reads the setting before clicking and expects the opposite afterwards.
 * Where work leaves the main thread, the test polls with waitFor or waits on a latch. The @After
 * step drains thread 2 of TaskExecutor so no data work outlives the test.
 */
package com.galvano.toolkit;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.HistoryDao;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.FeedbackSender;
import com.galvano.toolkit.download.DownloadActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The toolkit pages open in ToolkitActivity by content layout, their switches write BrowserSettings,
 * feedback reaches a loopback feedback server, quick sites reach the home data, the bookmarks screen
 * loads and deletes its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHostShadows.IconDatabase.class)
public class ToolkitPagesTest {

    /**
     * The browser's data work (home data, quick sites) runs on thread 2 of TaskExecutor. Left
     * running past the test, it fails on the torn-down app, and the crash reporter's handler then
     * ends the JVM (System.exit(1)): it finishes here.
     */
    @After
    public void finishDataWork() {
        shadowOf(com.galvano.browser.task.TaskExecutor.getHandler(2).getLooper()).idle();
    }

    /**
     * Builds the intent that picks the page layout, runs the activity through setup() (create,
     * start, resume), then idles the main looper so work the page posted during setup is done
     * before any assertion.
     */
    private ToolkitActivity open(int layout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolkitActivity.class);
        intent.putExtra(ToolkitActivity.EXTRA_CONTENT_LAYOUT, layout);
        ToolkitActivity activity = Robolectric.buildActivity(ToolkitActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the name label inside the shared k_title bar; moving between sub-pages changes this
     * text, so it shows which page is current.
     */
    private static String title(ToolkitActivity activity) {
        return ((TextView) activity.findViewById(R.id.k_title).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Tests whose pages hand work to the browser (feedback, quick sites, bookmarks) call this
     * before opening the page.
     */
    private static BrowserActivity startBrowser() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    @Test
    public void settingsPagesOpenAndPersist() {
        ToolkitActivity activity = open(R.layout.setting_activity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_setting), title(activity));

        activity.findViewById(R.id.personal_data).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_personal_data_title), title(activity));
        // Reading the value before the click makes the check hold whatever state earlier tests
        // left in the BrowserSettings singleton.
        boolean cookies = BrowserSettings.getInstance().isAcceptCookies();
        activity.findViewById(R.id.cookie_switch).performClick();
        assertEquals(!cookies, BrowserSettings.getInstance().isAcceptCookies());
        // Back from a sub-page returns to the main settings page instead of finishing, which the
        // title check confirms.
        activity.onBackPressed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_setting), title(activity));

        activity.findViewById(R.id.setting_download_settings).performClick();
        boolean wifiOnly = BrowserSettings.getInstance().isWifiDownloadOnly();
        activity.findViewById(R.id.wifi_download_switch).performClick();
        assertEquals(!wifiOnly, BrowserSettings.getInstance().isWifiDownloadOnly());
        activity.onBackPressed();

        activity.findViewById(R.id.setting_privacy).performClick();
        boolean doNotTrack = BrowserSettings.getInstance().isDoNotTrack();
        activity.findViewById(R.id.do_not_track).performClick();
        assertEquals(!doNotTrack, BrowserSettings.getInstance().isDoNotTrack());
        activity.onBackPressed();

        // With no sub-page open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * From the browser's menu: Advanced posts and cancels the search notification and stops images
     * on the open page; About shows the version and opens the community in the browser.
     */
    @Test
    @Config(shadows = WebHostShadows.IconDatabase.class)
    public void advancedAndAboutPages() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MainController mc = browser.getMainController();
        // Loading a URL gives the controller a current WebView, which the images switch and the
        // community link below act on.
        mc.loadUrl(new LoadRequest("http://a.example/"), 4, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Command 21 with the settings icon id makes the browser start ToolkitActivity; its intent
        // is taken from the browser's started-activity queue, not built by hand.
        mc.executeCommand(21, Integer.valueOf(R.drawable.main_page_setting_icon));
        ToolkitActivity activity = Robolectric.buildActivity(ToolkitActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.setting_news_notification).getVisibility());

        activity.findViewById(R.id.setting_pro).performClick();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        activity.findViewById(R.id.notification_search_switch).performClick();
        // The first click posts a notification under id 1001 and the second click cancels it.
        assertNotNull(shadowOf(notifications).getNotification(1001));
        activity.findViewById(R.id.notification_search_switch).performClick();
        assertNull(shadowOf(notifications).getNotification(1001));
        activity.findViewById(R.id.load_images_switch).performClick();
        // The switch acts on the live WebView's settings, not only on stored preferences.
        assertFalse(mc.getCurrentAndroidWebView().getSettings().getLoadsImagesAutomatically());
        activity.onBackPressed();

        activity.findViewById(R.id.setting_about).performClick();
        assertEquals("XP Browser version 1.0",
                ((TextView) activity.findViewById(R.id.setting_about_version)).getText().toString());
        activity.findViewById(R.id.setting_about_our_facebook).performClick();
        // Idling lets the browser run the load that the About page's link posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://social.example/groups/community/",
                shadowOf(mc.getCurrentAndroidWebView()).getLastLoadedUrl());
        // Opening the link also finishes the settings activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreDefaults() {
        // Setting a value that the restore should undo gives the reset something observable.
        BrowserSettings.getInstance().setDoNotTrack(true);
        ToolkitActivity activity = open(R.layout.setting_activity);
        activity.findViewById(R.id.restore_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Restore asks for confirmation in a two-button dialog, and its right button confirms.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, BrowserSettings.getInstance().isDoNotTrack());
    }

    @Test
    public void downloadLocationPageOpens() {
        ToolkitActivity activity = open(R.layout.setting_download_location_activity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_sdcard_select), title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_lv).getVisibility());
    }

    @Test
    public void feedbackReachesTheFeedbackServer() throws Exception {
        final AtomicReference<String> body = new AtomicReference<>();
        final CountDownLatch received = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, and the real port is read back for the
        // sender's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback", exchange -> {
            InputStream in = exchange.getRequestBody();
            body.set(new String(in.readAllBytes(), "UTF-8"));
            // A length of -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // Counting down last means body is set before the test thread wakes and reads it.
            received.countDown();
        });
        server.start();
        try {
            FeedbackSender.setServer(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback");
            startBrowser();
            ToolkitActivity activity = open(R.layout.feedback_layout);
            ((TextView) activity.findViewById(R.id.feedback_email)).setText("user@example.test");
            ((TextView) activity.findViewById(R.id.feedback_content)).setText("hello there");
            activity.findViewById(R.id.feedback_submit).performClick();
            // The submit sends off the main thread, so the test waits up to 10 seconds for the
            // handler rather than idling a looper.
            assertTrue(received.await(10, TimeUnit.SECONDS));
            // The body is form-encoded: the space in the content becomes "+" and the "@" in the
            // email becomes "%40".
            assertTrue(body.get(), body.get().contains("content=hello+there"));
            assertTrue(body.get(), body.get().contains("email=user%40example.test"));
        } finally {
            // Stopping in finally frees the port even when an assertion or the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void quickSiteIsAdded() throws Exception {
        startBrowser();
        ToolkitActivity activity = open(R.layout.quick_site_self_define);
        // The page's own view sits two parents above the tab content.
        QuickSiteSelfDefineView page = (QuickSiteSelfDefineView)
                activity.findViewById(R.id.tab_content).getParent().getParent();
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(R.id.tab_titles_layout)).getChildCount());
        // saveQuickSite reports acceptance at once, but the write reaches the home data later, so
        // the provider is polled.
        assertTrue(page.saveQuickSite("http://example.test/", "Example"));
        // A one-element array lets the lambda record the match.
        final boolean[] found = {false};
        waitFor(() -> {
            for (HomeSite item : DataManager.getInstance().getQuickAccessProvider().getItems(false)) {
                if ("http://example.test/".equals(item.url)) {
                    found[0] = true;
                }
            }
            return found[0];
        });
        assertTrue(found[0]);
    }

    @Test
    public void downloadsScreenShowsBothTabs() {
        // Opened with no extras, the screen only lays out its tabs.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apk).getVisibility());
        assertTrue(activity.findViewById(android.R.id.list) != null);
    }

    @Test
    public void bookmarksScreenLoadsAndDeletes() throws Exception {
        BrowserActivity browser = startBrowser();
        MainController mc = browser.getMainController();
        // history records from the start's non-essential step (500 ms in)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mc.loadUrl(new LoadRequest("http://star.example/"), 4, 1);
        WebView wv = mc.getCurrentAndroidWebView();
        // The WebView never loads pages here, so the page-started callback is fired by hand to
        // make the browser treat this URL as the current page before the bookmark command.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://star.example/", null);
        mc.executeCommand(21, Integer.valueOf(R.drawable.menu_icon_addbookmark));
        mc.loadUrl(new LoadRequest("http://visited.example/"), 4, 1);
        // History then holds two entries, the starred page and the visited one.
        waitFor(() -> HistoryDao.query(browser, 10).size() == 2);

        mc.executeCommand(21, Integer.valueOf(R.string.s_label_bookmark));
        Intent screen = shadowOf(browser).getNextStartedActivity();
        ToolkitActivity activity = Robolectric.buildActivity(ToolkitActivity.class, screen).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.bookmark_list);
        // Five flat rows: two group headers plus three children, one bookmark in group 0 and two
        // visits in group 1.
        assertEquals(5, list.getCount());
        // Packed child positions are converted to the flat index that the list's listeners take.
        int firstVisit = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        // A long press on a history row deletes it at once: the list drops to four rows and
        // HistoryDao to one entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, firstVisit, 0);
        assertEquals(4, list.getCount());
        assertEquals(1, HistoryDao.query(browser, 10).size());

        // Clicking the bookmark finishes the screen with a result carrying its URL.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertTrue(activity.isFinishing());
        // The result is fed back to the browser by hand, which makes it load the chosen URL.
        shadowOf(browser).receiveResult(screen, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The expected URL has no trailing slash, unlike the request loaded earlier.
        assertEquals("http://star.example", shadowOf(wv).getLastLoadedUrl());
    }
}
