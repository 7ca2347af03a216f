/*
 * Checks full screen in the browser. Each test builds BrowserActivity from a launcher intent with
 * full screen off in settings and drives it through MainController. The main looper is idled after
 * every step so that posted UI changes land before visibility and window flags are read. Cases are
 * the menu command on a loaded page, the same command on the home page, and a page video shown
 * through the tab's WebChromeClient and left with back.
 */
package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvano.browser.MainController;
import com.galvano.browser.Tab;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Full screen from the menu hides the address bar and shows the floating exit button; a tap on
 * the button brings the bar back and hides the button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class})
public class FullScreenStatusTest {

    @Test
    public void fullScreenHidesAndShowsTheBarsAndTheExitButton() {
        // Full screen is switched off first so every test starts with the address bar shown.
        BrowserSettings.getInstance().setFullScreen(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        MainController controller = activity.getMainController();
        // Loading a page takes the tab off the home page, where the exit button is not shown.
        controller.loadUrl(new LoadRequest("http://example.com/"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The button is looked up once; the same view's visibility is checked before and after the
        // tap.
        View button = activity.findViewById(R.id.full_screen_button);

        // Issues the full screen menu command as the menu would.
        controller.executeCommand(21, Integer.valueOf(R.string.full_screen));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, controller.getAddressBar().getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Other window flags may be set, so only the FLAG_FULLSCREEN bit is tested through the
        // mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later, both at (10, 10) and sharing the same down time, make
        // a single tap on the button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controller.getAddressBar().getVisibility());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void onTheHomePageFullScreenShowsNoExitButton() {
        BrowserSettings.getInstance().setFullScreen(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        MainController controller = activity.getMainController();
        // No page is loaded, so the current tab is still the home page when full screen is turned
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        controller.executeCommand(21, Integer.valueOf(R.string.full_screen));
        shadowOf(Looper.getMainLooper()).idle();
        // Full screen counts as on even though no exit button is shown.
        assertTrue(controller.getFullScreenStatus().isFullScreenEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.full_screen_button).getVisibility());

        // A page loaded afterwards must keep the bar hidden, since full screen stays on.
        controller.loadUrl(new LoadRequest("http://example.com/"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, controller.getAddressBar().getVisibility());
    }

    @Test
    public void aPageVideoCoversTheScreenUntilBack() {
        BrowserSettings.getInstance().setFullScreen(false);
        // a returning user's long-press tip would take the first back
        BrowserSettings.getInstance().setLongPressCloseTabTips(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        Tab tab = activity.getMainController().loadUrl(new LoadRequest("http://video.example.com/"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A plain View is handed over as the video's view; only its attachment is checked.
        View video = new View(activity);
        // A one-element array lets the anonymous callback count onCustomViewHidden calls.
        final int[] hidden = new int[1];
        // The chrome client held by the tab's WebView is called directly, as a page showing a
        // video would call it.
        shadowOf((WebView) tab.getWebView().getWebView()).getWebChromeClient().onShowCustomView(video,
                new WebChromeClient.CustomViewCallback() {
                    public void onCustomViewHidden() {
                        hidden[0]++;
                    }
                });
        assertTrue(video.isAttachedToWindow());
        // While the video covers the screen, the page's container is hidden.
        assertEquals(View.GONE, tab.getWebView().getWebViewContainer().getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // the first back hides the video's controls, the second leaves the video
        pressBack(activity);
        assertEquals(0, hidden[0]);
        assertTrue(video.isAttachedToWindow());
        pressBack(activity);
        assertEquals(1, hidden[0]);
        assertFalse(video.isAttachedToWindow());
        assertEquals(View.VISIBLE, tab.getWebView().getWebViewContainer().getVisibility());
        // Leaving the video clears the full-screen bit again, so the masked value is 0.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Sends a down and an up for the back key, then idles so the handling finishes before the
    // caller asserts.
    private static void pressBack(BrowserActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
