package com.galvano.browser.core.glue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;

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

    @Test
    public void openTabsComeBackAfterARestart() throws Exception {
        BrowserSettings.getInstance().setRestoreTabOnStart(true);
        ActivityController<BrowserActivity> first = start();
        MainController controller = first.get().getMainController();
        controller.loadUrl(new LoadRequest("http://example.com/one"), 0, 0);
        controller.loadUrl(new LoadRequest("http://example.com/two"), Integer.MIN_VALUE, 0);
        first.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idle();
        first.destroy();

        KTabController tabs = start().get().getMainController().getTabController();
        long end = SystemClock.uptimeMillis() + 5000;
        while (tabs.getTabCount() < 2 && System.currentTimeMillis() < end + 5000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, tabs.getTabCount());
        assertEquals("http://example.com/one", shadowOf((WebView) tabs.getTab(0).getWebView().getWebView()).getLastLoadedUrl());
        assertEquals("http://example.com/two", shadowOf((WebView) tabs.getTab(1).getWebView().getWebView()).getLastLoadedUrl());
        assertEquals(1, tabs.getCurrentIndex());
    }
}
