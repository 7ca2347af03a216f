package com.galvano.toolkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The cookie switch of the personal data page reaches the cookie manager at once. A class of its
 * own: the program keeps the platform cookie manager of its first use for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class CookieSettingTest {

    @Test
    public void cookieSwitchTakesEffectAtOnce() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        browser.getMainController().executeCommand(21, Integer.valueOf(R.drawable.main_page_setting_icon));
        ToolkitActivity settings = Robolectric.buildActivity(ToolkitActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.personal_data).performClick();
        assertTrue(CookieManager.getInstance().acceptCookie());
        settings.findViewById(R.id.cookie_switch).performClick();
        assertFalse(CookieManager.getInstance().acceptCookie());
    }
}
