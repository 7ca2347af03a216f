/*
 * Checks that page loads are written to the history, and that the most visited pages reach
 * FrequentlyVisitRemind. Tabs are opened through MainController on a started BrowserActivity.
 * HistoryDao is polled with waitFor until the visit counts arrive. The remind's list is read
 * through reflection from private fields of MainController and FrequentlyVisitRemind. A second
 * test checks which loads are left out: javascript: URLs and loads made while saving history is
 * off.
 */
package com.galvano.browser.model.impl;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvano.browser.MainController;
import com.galvano.browser.Tab;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.peripheral_logic.frequently_visit_remind.FrequentlyVisitRemind;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages the running browser loads go into the history, and the most visited of them feed
 * FrequentlyVisitRemind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, WebHostShadows.StoppableWebView.class})
public class HistoryDaoTest {

    private static MainController start() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // the start's later steps (the navigation manager at 0.5 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getMainController();
    }

    private static Tab open(MainController controller, String url) {
        Tab tab = controller.loadUrl(new LoadRequest(url), 0, 0);
        // Runs the load's posted work before the tab is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    /** The visits the history holds for the url, -1 when it holds none. */
    private static int visits(MainController controller, String url) {
        for (BookmarkItem item : HistoryDao.query(controller.getContext(), 1000)) {
            if (LoadRequest.normalizeUrl(url).equals(item.getUrl())) {
                return item.getVisits();
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static List<String> remindFeed(MainController controller) throws Exception {
        // Reads the private remind and its private filteredUrls list through reflection.
        Field remind = MainController.class.getDeclaredField("frequentlyVisitRemind");
        remind.setAccessible(true);
        Field urls = FrequentlyVisitRemind.class.getDeclaredField("filteredUrls");
        urls.setAccessible(true);
        List<String> feed = (List<String>) urls.get(remind.get(controller));
        // Hands back a copy, so later changes by the remind do not change what the caller checks;
        // null means the remind has no list yet.
        return feed == null ? null : new ArrayList<String>(feed);
    }

    @Test
    public void visitsGoIntoHistoryAndTheMostVisitedFeedTheRemind() throws Exception {
        // Saving is switched on before the start, so the very first loads are recorded.
        BrowserSettings.getInstance().setSaveHistory(true);
        final MainController controller = start();
        for (int i = 0; i < 4; i++) {
            open(controller, "http://often.test/");
        }
        Tab tab = open(controller, "http://once.test/");
        // Polled rather than read once, as the counts may arrive later: four loads of often.test
        // must give 4 visits, and one load of once.test must give 1.
        waitFor(() -> visits(controller, "http://often.test/") == 4 && visits(controller, "http://once.test/") == 1);
        WebView view = (WebView) tab.getWebView().getWebView();
        // The title arrives after the load, through the WebChromeClient; the assertion expects it
        // on the second entry the query returns.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Once");
        assertEquals("Once", HistoryDao.query(controller.getContext(), 1000).get(1).getTitle());

        // a change of the remind's threshold reloads it: pages visited 4 times or more
        BrowserSettings.getInstance().setVisitCount(4);
        // The list is polled until the reload after setVisitCount has produced it and it holds
        // often.test, which has 4 visits.
        waitFor(() -> remindFeed(controller) != null && remindFeed(controller).contains(LoadRequest.normalizeUrl("http://often.test/")));
        // once.test has 1 visit, below the threshold of 4, so it must be left out.
        assertEquals(false, remindFeed(controller).contains(LoadRequest.normalizeUrl("http://once.test/")));
    }

    @Test
    public void onlyWebPagesAreRecordedAndOnlyWhileHistoryIsSaved() throws Exception {
        // Unlike the first test, saving history is set after the start here.
        final MainController controller = start();
        BrowserSettings.getInstance().setSaveHistory(true);
        // A javascript: URL is not a web page and must not be recorded.
        open(controller, "javascript:void(0)");
        open(controller, "https://kept.test/");
        BrowserSettings.getInstance().setSaveHistory(false);
        // Loaded while saving is off, so it must not reach the history, even though saving is
        // switched back on right after.
        open(controller, "http://unsaved.test/");
        BrowserSettings.getInstance().setSaveHistory(true);
        waitFor(() -> visits(controller, "https://kept.test/") == 1);
        // waitFor only proves that the kept page was written; the pause gives a late write of the
        // other two time to show before their absence is asserted.
        Thread.sleep(300);
        assertEquals(-1, visits(controller, "http://unsaved.test/"));
        assertEquals(-1, visits(controller, "javascript:void(0)"));
    }
}
