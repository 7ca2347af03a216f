/*
 * Fakes a wifi connection, calls ReportGate.report twice for each of three codes, then polls the
 * logged analytics events until both code-21 reports are seen or about five seconds pass. Each
 * code's events are counted from the FirebaseAnalytics log tag and compared with the expected
 * counts.
 */
package com.galvano.browser.downloadstat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

/**
 * The error reports of the search engine and data parts reach Analytics; codes 24 and 16 once a
 * process, the others every time.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportGateTest {

    /**
     * Counts search-engine fail events whose reason equals the given code; the required comma or
     * closing brace after it keeps reason=2 from matching reason=21.
     */
    private static int reported(String reason) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains("xpbrowser_search_engine_fail") && item.msg.matches("(?s).*reason=" + reason + "[,}].*")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void codes24And16PassOnceAndOthersEveryTime() throws Exception {
        // reports of this kind are sent on wifi
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo's address setter is not public API, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName("192.168.0.2")));
        shadowOf(wifi).setConnectionInfo(info);
        for (int i = 0; i < 2; i++) {
            ReportGate.report((byte) 24, "engine list empty");
            ReportGate.report((byte) 16, "engine data bad");
            ReportGate.report((byte) 21, "table:quick_access exception:x");
        }
        // Polls on code 21 as it is the only code expected twice; 100 passes of 50 ms bound the
        // wait to about five seconds.
        for (int i = 0; i < 100 && reported("21") < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, reported("24"));
        assertEquals(1, reported("16"));
        assertEquals(2, reported("21"));
    }
}
