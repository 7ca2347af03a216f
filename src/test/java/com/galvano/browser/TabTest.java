/*
 * Checks that a tab's commands reach its WebView and that the WebView's reports reach the tab's
 * listeners, in a browser started fresh for each test. Every step runs through MainController, and
 * the main looper is idled so posted work completes before the shadow WebView is inspected. The
 * StoppableWebView shadow replaces the default WebView shadow here, so stopLoading calls can be
 * counted.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.galvano.browser.core.glue.IKJs2JavaHandler;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the running browser: what the person does reaches the tab's WebView, and what the
 * WebView reports reaches the tab's listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, WebHostShadows.StoppableWebView.class})
public class TabTest {
    // Set fresh for each test by startBrowser.
    private BrowserActivity activity;
    private MainController controller;

    @Before
    public void startBrowser() {
        // a returning user's long-press tip would take the first back
        BrowserSettings.getInstance().setLongPressCloseTabTips(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        controller = activity.getMainController();
    }

    private Tab open(String url) {
        // Flags 0 and a final 0 argument; the tab returned is the one the page loads in.
        Tab tab = controller.loadUrl(new LoadRequest(url), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    private static ShadowWebView web(Tab tab) {
        return shadowOf((WebView) tab.getWebView().getWebView());
    }

    // A full back press, down and then up; idling lets the work it posts run before the caller
    // checks.
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadUrlReachesTheTabsWebView() {
        Tab tab = open("http://example.com/page");
        assertSame(tab, controller.getTabController().getCurrentTab());
        assertEquals("http://example.com/page", web(tab).getLastLoadedUrl());
        // The tab's wrapper view, not the inner WebView, is the holder's first child.
        assertSame(tab.getWebView(), controller.getWebViewHolder().getChildAt(0));
    }

    @Test
    public void closingTheCurrentFirstTabShowsTheNextOne() {
        Tab first = open("http://example.com/one");
        // Integer.MIN_VALUE opens a second tab, which becomes current; switchTab(0) then makes the
        // first tab current again.
        Tab second = controller.loadUrl(new LoadRequest("http://example.com/two"), Integer.MIN_VALUE, 0);
        shadowOf(Looper.getMainLooper()).idle();
        controller.switchTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, controller.getTabController().getCurrentTab());
        // Closing the current tab at position 0 leaves one tab, and the one after it becomes
        // current.
        controller.closeTab(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.getTabController().getTabCount());
        assertSame(second, controller.getTabController().getCurrentTab());
    }

    @Test
    public void backForwardReloadAndStopReachTheWebView() {
        open("http://example.com/a");
        Tab tab = open("http://example.com/b");
        // Giving the shadow WebView history entries means back has a page to go to, so it calls
        // goBack instead of showing the home page.
        web(tab).pushEntryToHistory("http://example.com/a");
        web(tab).pushEntryToHistory("http://example.com/b");
        pressBack();
        assertEquals(1, web(tab).getGoBackInvocations());
        // Command 4 yields one goForward here and command 1 one reload, each counted by the
        // shadow.
        controller.executeCommand(4);
        assertEquals(1, web(tab).getGoForwardInvocations());
        controller.executeCommand(1);
        assertEquals(1, web(tab).getReloadInvocations());
        // The shadow is fetched before the tab closes so its count can still be read afterwards;
        // closing the tab calls stopLoading exactly once.
        WebHostShadows.StoppableWebView stoppable = Shadow.extract(tab.getWebView().getWebView());
        controller.closeTab(tab);
        assertEquals(1, stoppable.stopInvocations);
    }

    @Test
    public void pageEventsReachTheTabsListeners() {
        Tab tab = open("http://example.com/");
        final List<String> events = new ArrayList<String>();
        // Each callback is recorded as a string, so the order and the values of every event can be
        // checked with one compare.
        controller.getTabController().addStateListener(new KTabController.IKTabStateChangedListener() {
            public void onTabStateChanged(String name, String field) {
                events.add(name + "=" + field);
            }

            public void onProgressChanged(int newProgress) {
                events.add("progress=" + newProgress);
            }

            public void onFavIconChanged(Bitmap icon) {
            }

            public void onTabSwitched(int position) {
            }
        });
        WebView view = tab.getWebView().getWebView();
        // Started, progress, title and finished, in that order; finishing reports the title again,
        // taken from the tab itself so the test does not depend on how the tab stores it.
        web(tab).getWebViewClient().onPageStarted(view, "http://example.com/", null);
        web(tab).getWebChromeClient().onProgressChanged(view, 40);
        web(tab).getWebChromeClient().onReceivedTitle(view, "Example Domain");
        web(tab).getWebViewClient().onPageFinished(view, "http://example.com/");
        assertEquals("[url=http://example.com/, progress=40, title=Example Domain, title=" + tab.getTitle() + "]",
                events.toString());
    }

    @Test
    public void downloadLinkReachesTheDownloadListener() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The root path gets blocks both free and available, so a free-space check before the save
        // dialog finds room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        Tab tab = open("http://example.com/");
        // The content disposition names report.pdf, for a 2048-byte PDF.
        web(tab).getDownloadListener().onDownloadStart("http://example.com/files/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 2048);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // the save dialog names the file: its name and its extension
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("report") && texts.contains(".pdf"));
    }

    // Walks the tree depth first, adding each TextView's text and then the texts of each group's
    // children in order.
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void jsHandlerAddedIsThePagesInterface() {
        Tab tab = open("http://example.com/");
        IKJs2JavaHandler handler = new IKJs2JavaHandler() {
            public String handleJs2Java(Object param, String args) {
                return "ok";
            }
        };
        // The last argument is the name the page sees, as the lookup of "nativeApp" below shows.
        tab.getWebView().addJsHandler(handler, "bridge", "nativeApp");
        assertSame(handler, web(tab).getJavascriptInterface("nativeApp"));
        // The tab's float video interface is present as well as the added handler.
        assertNotNull(web(tab).getJavascriptInterface(Tab.FLOAT_VIDEO_INTERFACE));
    }
}
