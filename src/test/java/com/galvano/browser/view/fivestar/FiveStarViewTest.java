/*
 * Drives the rating guide through MainController.onDownloadStarted with the download counter and
 * the stored last show time set by hand. After each call the main looper is idled one second so
 * the delayed show can run, then the guide container's visibility and the show count are read.
 */
package com.galvano.browser.view.fivestar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.galvano.browser.MainController;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FiveStarViewTest {

    /**
     * From the fifth download on, the rating guide shows a second after a download starts; once
     * closed it comes back only after the waiting time for its show count (2 days after the first).
     */
    @Test
    public void guideShowsAgainOnlyAfterItsWait() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        MainController controller = activity.getMainController();
        BrowserSettings settings = BrowserSettings.getInstance();
        // Set to 4 so the download started next is the fifth.
        settings.setFiveStarAddressBarVideoDownloadTimes(4);
        controller.onDownloadStarted(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View guide = activity.findViewById(R.id.five_star_container);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(1, settings.getFiveStarDialogShowTimes());

        activity.findViewById(R.id.five_star_close_view).performClick();
        assertEquals(View.INVISIBLE, guide.getVisibility());
        settings.setFiveStarAddressBarVideoDownloadTimes(5);
        // One day in milliseconds, 86,400,000; the L suffix keeps the product a long.
        long day = 24 * 60 * 60 * 1000L;
        // The last show is moved one day back, under the 2-day wait, so the guide stays hidden.
        settings.putLong("five_star_dialog_show_time", System.currentTimeMillis() - day);
        controller.onDownloadStarted(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, guide.getVisibility());

        // Three days back is past the 2-day wait, so the guide shows and the show count goes from
        // 1 to 2.
        settings.putLong("five_star_dialog_show_time", System.currentTimeMillis() - 3 * day);
        controller.onDownloadStarted(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(2, settings.getFiveStarDialogShowTimes());
    }
}
