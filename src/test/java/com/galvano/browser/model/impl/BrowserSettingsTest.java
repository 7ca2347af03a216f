/*
 * Checks that the page font size setting reaches the text zoom of a tab that is already open and
 * of one opened later. It starts a full BrowserActivity, opens tabs through MainController, and
 * reads each WebView's settings after the looper has run. BrowserSettings is a process-wide
 * instance, so the test puts the size back to 100 at the end.
 */
package com.galvano.browser.model.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvano.browser.MainController;
import com.galvano.browser.Tab;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The settings of the running browser: a change reaches the web settings of the open tabs and of
 * the tabs opened after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, WebHostShadows.StoppableWebView.class})
public class BrowserSettingsTest {

    private static MainController start() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Moves the main looper clock one second ahead, so work the activity delays during startup
        // has run before the controller is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getMainController();
    }

    private static WebView open(MainController controller, String url) {
        Tab tab = controller.loadUrl(new LoadRequest(url), 0, 0);
        // Runs the posted work of the load, so the tab's WebView settings are in place when they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) tab.getWebView().getWebView();
    }

    @Test
    public void aChangeReachesTheWebSettingsOfOpenAndNewTabs() throws Exception {
        MainController controller = start();
        BrowserSettings settings = BrowserSettings.getInstance();
        // The size is set before the first tab opens, so the starting zoom is known: 100 gives a
        // text zoom of 100.
        settings.setPageFontSize(100);
        WebView open = open(controller, "http://open.test/");
        assertEquals(100, open.getSettings().getTextZoom());

        settings.setPageFontSize(150);
        // After setting 150, reloadWebSettings is called; then both the open tab and a newly
        // opened one must report 150.
        settings.reloadWebSettings();
        assertEquals(150, open.getSettings().getTextZoom());
        assertEquals(150, open(controller, "http://new.test/").getSettings().getTextZoom());
        // Puts the shared setting back, since BrowserSettings outlives this test.
        settings.setPageFontSize(100);
    }
}
