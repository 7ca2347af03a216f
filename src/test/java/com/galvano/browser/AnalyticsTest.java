package com.galvano.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A part's Analytics.report travels the reporting library (AgentFacade, AgentCore, SupportReporter's queue,
 * SupportClient with the shipped config) to the Firebase stand-in, with the device's common parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** What reached the Firebase stand-in, one event a line. */
    public static String firebaseLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void serviceReportReachesFirebase() throws Exception {
        // the app-exist upload, as AppExistTrackingReceiver starts it
        Robolectric.buildService(KBrowserService.class).create()
                .withIntent(new Intent("UPLOAD_APP_EXIST")).startCommand(0, 1);
        for (int i = 0; i < 100 && !firebaseLog().contains("xpbrowser_active"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String log = firebaseLog();
        assertTrue(log, log.contains("logEvent xpbrowser_active {action=3, "));
        assertTrue(log, log.contains("browsing_time=212"));
        assertTrue(log, log.contains("prodid=138"));
        assertTrue(log, log.contains("createtime="));
    }
}
