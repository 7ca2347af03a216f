/*
 * Starts the browser, fakes a wifi connection, opens the search engine choice popup over the home
 * search box and clicks its entry at position 2. It then polls the FirebaseAnalytics log for two
 * events, the list shown and the engine chosen. On success it returns from inside the loop; after
 * 100 passes it fails with the whole log as its message.
 */
package com.galvano.browser.downloadstat;

import static com.galvano.browser.AnalyticsTest.firebaseLog;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

/**
 * The search engine choice of the running browser is reported to Analytics: the list shown, then the
 * engine chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineStatsTest {

    @Test
    public void theEngineChoiceReachesAnalytics() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // these reports are sent on wifi
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo's address setter is not public API, so it is reached through reflection.
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName("192.168.0.2")));
        shadowOf(wifi).setConnectionInfo(info);

        // The last argument is byte 1; the shown event is expected with source=1.
        ChoiceSearchEngineController.show(activity, null, activity.findViewById(R.id.home_search_box),
                0, 0, false, false, (byte) 1);
        // The application's shadow records the most recently shown PopupWindow, which is how the
        // choice list is found.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // Position 2 is the list's third entry; the chosen event is expected to carry
        // changed_engine=3.
        list.performItemClick(null, 2, 0);

        // The [^\n]* part keeps the match inside one log line, so action and source must belong to
        // the same event.
        String shown = "(?s).*logEvent xpbrowser_search_engine \\{action=1, [^\n]*source=1[,}].*";
        String chosen = "(?s).*logEvent xpbrowser_search_engine \\{action=2, [^\n]*changed_engine=3, .*";
        for (int i = 0; i < 100; i++) {
            if (firebaseLog().matches(shown) && firebaseLog().matches(chosen)) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        fail(firebaseLog());
    }
}
