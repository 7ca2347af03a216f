/*
 * Checks the rules a tab follows, in a browser started from a launcher intent for each test. Pages
 * are opened through MainController.loadUrl, and the main looper is idled after each step so
 * posted work finishes before any assert. Page events are then fed to the tab's shadow WebView
 * clients or to the back key, and the tests check tab state, the web view holder and the stored
 * history. BrowserSettings and TabSwitchHelper keep static state, so a test that changes it
 * restores it.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.HistoryDao;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.tabswitch.TabSwitchHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rules a tab's loading, navigation and page events rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class})
public class TabRulesTest {
    // A fresh activity and controller are made for each test by startBrowser.
    private BrowserActivity activity;
    private MainController controller;

    @Before
    public void startBrowser() {
        // a returning user's long-press tip would take the first back
        BrowserSettings.getInstance().setLongPressCloseTabTips(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through creation to a resumed, visible state; the idle that
        // follows runs the work the start posts, so the controller below is fully built.
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        controller = activity.getMainController();
    }

    // The flags go unchanged to loadUrl; idling afterwards lets the load's posted work reach the
    // shadow WebView before the caller reads it.
    private Tab open(String url, int flags) {
        Tab tab = controller.loadUrl(new LoadRequest(url), flags, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    // The tab's view wraps a platform WebView, and Robolectric's shadow of that inner view records
    // loads, back/forward calls and the installed clients.
    private static ShadowWebView web(Tab tab) {
        return shadowOf((WebView) tab.getWebView().getWebView());
    }

    @Test
    public void typedTextBecomesAUrlOrASearch() {
        assertEquals("http://example.com", web(open("example.com", 0)).getLastLoadedUrl());
        assertEquals(BrowserSettings.getInstance().getSearchEngine().buildSearchUrl("cats and dogs"),
                web(open("cats and dogs", 0)).getLastLoadedUrl());
    }

    @Test
    public void backOnTheFirstPageShowsHomeAndForwardReturns() {
        Tab tab = open("http://example.com/", 0);
        // Both halves of the key press are sent, and idling lets any work the press posts finish
        // before the asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // With no page to go back to, back switches the tab to its home page instead of calling
        // goBack, and the web view holder is hidden.
        assertTrue(tab.isHomePage());
        assertEquals(0, web(tab).getGoBackInvocations());
        assertEquals(View.INVISIBLE, controller.getWebViewHolder().getVisibility());

        // Command 4 undoes that switch: the asserts show the home page left and the holder visible
        // again, still with no goForward on the WebView.
        controller.executeCommand(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.isHomePage());
        assertEquals(0, web(tab).getGoForwardInvocations());
        assertEquals(View.VISIBLE, controller.getWebViewHolder().getVisibility());
    }

    @Test
    public void backOnATabOpenedFromAnotherClosesItAndReturns() {
        Tab parent = open("http://example.com/one", 0);
        // Integer.MIN_VALUE as flags opens the page in a second tab, as the count of 2 shows, and
        // that tab remembers the one it came from.
        Tab child = open("http://example.com/two", Integer.MIN_VALUE);
        assertEquals(2, controller.getTabController().getTabCount());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // Back closes the child rather than leaving it, destroys its WebView and puts the parent's
        // view back as the holder's first child.
        assertEquals(1, controller.getTabController().getTabCount());
        assertEquals(parent, controller.getTabController().getCurrentTab());
        assertEquals(parent.getWebView(), controller.getWebViewHolder().getChildAt(0));
        assertTrue(web(child).wasDestroyCalled());
    }

    @Test
    public void onlyTheCurrentTabsProgressReachesTheBar() {
        Tab background = open("http://example.com/back", 0);
        // The tab opened last is the current one, so front is current and background is not.
        Tab front = open("http://example.com/front", Integer.MIN_VALUE);
        final List<Integer> progress = new ArrayList<Integer>();
        // The listener is added only after both tabs are open, so it sees just the two progress
        // calls below.
        controller.getTabController().addStateListener(new KTabController.IKTabStateChangedListener() {
            public void onTabStateChanged(String name, String field) {
            }

            public void onProgressChanged(int newProgress) {
                progress.add(newProgress);
            }

            public void onFavIconChanged(Bitmap icon) {
            }

            public void onTabSwitched(int position) {
            }
        });
        // Progress 30 from the background tab is dropped; only the current tab's 70 reaches the
        // listeners, so the list is [70].
        web(background).getWebChromeClient().onProgressChanged(background.getWebView().getWebView(), 30);
        web(front).getWebChromeClient().onProgressChanged(front.getWebView().getWebView(), 70);
        assertEquals("[70]", progress.toString());
    }

    @Test
    public void aNormalTabsPageTakesFocusAndAnIncognitoTabIsPrivate() {
        Tab normal = open("http://example.com/", 0);
        // Both kinds of tab have a focusable page; isPrivateBrowsing is what tells them apart.
        assertTrue(normal.getWebView().getWebView().isFocusable());
        assertFalse(normal.getWebView().isPrivateBrowsing());
        controller.openInIncognitoTab("http://example.com/secret");
        shadowOf(Looper.getMainLooper()).idle();
        Tab incognito = controller.getTabController().getCurrentTab();
        assertTrue(incognito.isIncognito());
        assertTrue(incognito.getWebView().isPrivateBrowsing());
        assertTrue(incognito.getWebView().getWebView().isFocusable());
        // Incognito mode lives in a static, so it is switched off here to keep later tests in
        // normal mode.
        TabSwitchHelper.setIncognitoMode(false);
    }

    @Test
    public void onlyHttpLinksAreDownloaded() {
        // The storage permissions are granted first, so the missing permission is not what stops
        // the download.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Tab tab = open("http://example.com/", 0);
        // An ftp link with a length of 100 bytes; the scheme alone decides the outcome, shown by
        // the toast text.
        web(tab).getDownloadListener().onDownloadStart("ftp://example.com/file.zip", "agent", "",
                "application/zip", 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Can only download \"http\" or \"https\" URLs.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNormalTabsLinkedPageGoesToHistoryAndNoIncognitoPageDoes() throws Exception {
        // history records from the start's non-essential step (500 ms in)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.openInIncognitoTab("http://example.com/secret");
        shadowOf(Looper.getMainLooper()).idle();
        Tab incognito = controller.getTabController().getCurrentTab();
        // A visit reported by the incognito tab, not a reload; it must leave no history row.
        web(incognito).getWebViewClient().doUpdateVisitedHistory((WebView) incognito.getWebView().getWebView(), "http://example.com/secret/link", false);
        // Incognito mode is turned off and tab 0 selected before the normal tab is opened.
        TabSwitchHelper.setIncognitoMode(false);
        controller.switchTab(0);
        Tab normal = open("http://example.com/", 0);
        web(normal).getWebViewClient().doUpdateVisitedHistory((WebView) normal.getWebView().getWebView(), "http://example.com/link", false);
        List<String> urls = new ArrayList<String>();
        // Up to 100 tries 50 ms apart, about 5 s; the looper is not idled, so the loop waits on a
        // history write that runs on another thread, and it stops as soon as the link shows up.
        for (int i = 0; i < 100 && !urls.contains("http://example.com/link"); i++) {
            Thread.sleep(50);
            urls.clear();
            for (BookmarkItem item : HistoryDao.query(activity, 100)) {
                urls.add(item.getUrl());
            }
        }
        assertTrue(urls.contains("http://example.com/link"));
        // The URL list is the failure message; "secret" matches both the incognito page and its
        // link.
        assertFalse(urls.toString(), urls.toString().contains("secret"));
    }

    @Test
    public void oneLoadCountsOneVisitAndALinkedPageItsOwn() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Tab tab = open("visits.example.com", 0); // typed: KWebView records it
        WebView engine = (WebView) tab.getWebView().getWebView();
        // The page's own history update, passed as not a reload.
        web(tab).getWebViewClient().doUpdateVisitedHistory(engine, "http://visits.example.com/", false);
        controller.executeCommand(1); // the address bar's Reload
        // The same URL reported as a reload; it must not add a visit of its own.
        web(tab).getWebViewClient().doUpdateVisitedHistory(engine, "http://visits.example.com/", true);
        web(tab).getWebViewClient().doUpdateVisitedHistory(engine, "http://visits.example.com/link", false);
        // Waiting.waitFor idles the looper and polls for up to 20 s until the link's row exists.
        Waiting.waitFor(() -> visits().containsKey("http://visits.example.com/link"));
        Thread.sleep(300); // any late visit lands
        // The page's row has no trailing slash although the updates pass one, and it counts 2; the
        // link counts 1.
        assertEquals("{http://visits.example.com=2, http://visits.example.com/link=1}", visits().toString());
    }

    // A TreeMap sorts its keys, so toString lists the URLs in a fixed order and the expected
    // string can be compared exactly.
    private Map<String, Integer> visits() {
        Map<String, Integer> visits = new TreeMap<String, Integer>();
        for (BookmarkItem item : HistoryDao.query(activity, 100)) {
            if (item.getUrl().contains("visits.example.com")) { // rows of other tests stay
                visits.put(item.getUrl(), item.getVisits());
            }
        }
        return visits;
    }
}
