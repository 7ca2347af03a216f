package com.galvano.browser.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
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
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        MainController controller = activity.getMainController();
        controller.loadUrl(new LoadRequest("http://example.com/"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View button = activity.findViewById(R.id.full_screen_button);

        controller.executeCommand(21, Integer.valueOf(R.string.full_screen));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, controller.getAddressBar().getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controller.getAddressBar().getVisibility());
        assertEquals(View.GONE, button.getVisibility());
    }
}
