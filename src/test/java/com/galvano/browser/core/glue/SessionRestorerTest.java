package com.galvano.browser.core.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.home.cache.DiskCache;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.tabswitch.TabSwitchHelper;
import com.galvano.browser.webdata.TabsSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Open tabs are saved when the browser goes to the background and come back at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class})
public class SessionRestorerTest {

    private static ActivityController<BrowserActivity> start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<BrowserActivity> activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the browser once with the given tabs opened, sends it to the background and closes it,
     * then starts it again; returns the new start's tabs once the restore (off the main thread)
     * is done or five seconds have passed.
     */
    private static KTabController restart(String... urls) throws Exception {
        // a new process starts out of incognito mode (the mode is static)
        TabSwitchHelper.setIncognitoMode(false);
        ActivityController<BrowserActivity> first = start();
        MainController controller = first.get().getMainController();
        for (String url : urls) {
            if (url.startsWith("incognito:")) {
                controller.openInIncognitoTab(url.substring(10));
                // and back out of incognito mode, as the switcher's incognito switch does
                TabSwitchHelper.setIncognitoMode(false);
                controller.updateIncognitoMode(false);
            } else {
                controller.loadUrl(new LoadRequest(url), controller.getTabController().getCurrentTab().isHomePage()
                        ? 0 : Integer.MIN_VALUE, 0);
            }
        }
        first.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idle();
        // the snapshot is written on the startup thread
        long saved = System.currentTimeMillis() + 5000;
        while (TabsSnapshot.isEnabled() && AppEnvironment.getSavedTabCount() == 0 && System.currentTimeMillis() < saved) {
            Thread.sleep(50);
        }
        first.destroy();
        TabSwitchHelper.setIncognitoMode(false);

        KTabController tabs = start().get().getMainController().getTabController();
        long end = System.currentTimeMillis() + 5000;
        while (tabs.getTabCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tabs;
    }

    private static String loaded(KTabController tabs, int index) {
        return shadowOf((WebView) tabs.getTab(index).getWebView().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void openTabsComeBackAfterARestart() throws Exception {
        BrowserSettings.getInstance().setRestoreTabOnStart(true);
        KTabController tabs = restart("http://example.com/one", "http://example.com/two");
        assertEquals(2, tabs.getTabCount());
        assertEquals("http://example.com/one", loaded(tabs, 0));
        assertEquals("http://example.com/two", loaded(tabs, 1));
        assertEquals(1, tabs.getCurrentIndex());
    }

    @Test
    public void incognitoTabsAreNotSaved() throws Exception {
        BrowserSettings.getInstance().setRestoreTabOnStart(true);
        KTabController tabs = restart("http://example.com/one", "incognito:http://example.com/secret",
                "http://example.com/two");
        assertEquals(2, tabs.getTabCount());
        assertEquals("http://example.com/one", loaded(tabs, 0));
        assertEquals("http://example.com/two", loaded(tabs, 1));
    }

    @Test
    public void nothingComesBackWithRestoreTurnedOff() throws Exception {
        BrowserSettings.getInstance().setRestoreTabOnStart(false);
        KTabController tabs = restart("http://example.com/one", "http://example.com/two");
        assertEquals(1, tabs.getTabCount());
        assertTrue(tabs.getCurrentTab().isHomePage());
    }

    @Test
    public void aLinkOpensWhenTheSavedTabsCannotBeRead() throws Exception {
        BrowserSettings.getInstance().setRestoreTabOnStart(true);
        // the last run counted its tabs, but their snapshot is gone
        AppEnvironment.setSavedTabCount(2);
        DiskCache.getInstance().remove("disk_cache_for_tabs");
        try {
            ActivityController<BrowserActivity> browser = start();
            KTabController tabs = browser.get().getMainController().getTabController();
            // the link is sent again until the restore (off the main thread) has found nothing
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/link"));
            String opened = null;
            long end = System.currentTimeMillis() + 5000;
            while (opened == null && System.currentTimeMillis() < end) {
                browser.newIntent(link);
                shadowOf(Looper.getMainLooper()).idle();
                opened = tabs.getCurrentTab() == null ? null : loaded(tabs, tabs.getCurrentIndex());
                Thread.sleep(50);
            }
            assertEquals("http://example.com/link", opened);
        } finally {
            AppEnvironment.setSavedTabCount(0);
        }
    }
}
