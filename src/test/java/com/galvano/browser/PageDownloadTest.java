package com.galvano.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.privacy.fast.xpdownloader.R;
import com.sun.net.httpserver.HttpServer;

import kk.cc.antivirus.common.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A download started from a page of the running browser: the tab's download listener goes
 * through MainController.requestDownload and DownloadCheckTask to KBrowserService, whose
 * DownloadService fetches the file from a loopback server; the broadcasts back reach
 * MainController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, PageDownloadTest.TwoProcesses.class})
public class PageDownloadTest {
    private static final int SIZE = 200 * 1024;

    /**
     * Robolectric runs both processes in one: the host names the process as Android would. Once
     * the service runs, its threads are the ":kbrowser_service" process, and so is the main
     * thread inside the service's own calls; what the main looper dispatches is the browser's.
     */
    @Implements(Application.class)
    public static class TwoProcesses extends ShadowApplication {
        static volatile boolean serviceRunning;

        @Implementation
        protected static String getProcessName() {
            boolean service = serviceRunning;
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                service = false;
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getMethodName().contains("dispatchMessage")) {
                        break;
                    }
                    if (frame.getClassName().equals(KBrowserService.class.getName())
                            && frame.getMethodName().matches("onCreate|onStartCommand")) {
                        service = true;
                        break;
                    }
                }
            }
            return service ? "com.privacy.fast.xpdownloader:kbrowser_service" : "com.privacy.fast.xpdownloader";
        }
    }

    private final byte[] content = new byte[SIZE];
    private final CountDownLatch rest = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File dir;
    private Application app;
    private ServiceController<KBrowserService> service;

    @Before
    public void setUp() throws Exception {
        new Random(3).nextBytes(content);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // Half, a pause for a progress report, a little more, then the rest once the
                // test has seen the notification's progress.
                out.write(content, 0, SIZE / 2);
                out.flush();
                Thread.sleep(600);
                out.write(content, SIZE / 2, 8192);
                out.flush();
                rest.await(20, TimeUnit.SECONDS);
                out.write(content, SIZE / 2 + 8192, SIZE / 2 - 8192);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        BrowserSettings.getInstance().setSystemStringValue(dir.getAbsolutePath());
        BrowserSettings.getInstance().setLongPressCloseTabTips(false);
        // A finished download is handled (popup, album, reminders) only while this flag is on.
        BrowserSettings.getInstance().setBrowserFlag(true);
    }

    @After
    public void tearDown() {
        TwoProcesses.serviceRunning = false;
        rest.countDown();
        server.stop(0);
    }

    private BrowserActivity startBrowser() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // From here on each check asks the host which process runs it.
        NetworkUtils.setProcessName(null);
        return activity;
    }

    private WebView openPage(BrowserActivity activity) {
        Tab tab = activity.getMainController().loadUrl(new LoadRequest(base + "/page"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) tab.getWebView().getWebView();
    }

    /** The next intent the app sent to a service with this action; the others are skipped. */
    private Intent startedService(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** KBrowserService gets the intent as Android would hand it over, in its own process. */
    private void runService(Intent intent) {
        TwoProcesses.serviceRunning = true;
        if (service == null) {
            service = Robolectric.buildService(KBrowserService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The progress the download notification's running bar shows, 0 if none shows. */
    private int progressShown(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notification.contentView != null) {
                View view = notification.contentView.apply(app, new FrameLayout(app));
                ProgressBar bar = view.findViewById(R.id.download_progress);
                if (bar != null && bar.getVisibility() == View.VISIBLE) {
                    return bar.getProgress();
                }
            }
        }
        return 0;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pageDownloadReachesTheServiceAndComesBack() throws Exception {
        BrowserActivity activity = startBrowser();
        Intent postUiFinish = startedService("UPDATE_POST_UI_FINISH");
        assertNotNull(postUiFinish);
        BrowserSettings settings = BrowserSettings.getInstance();
        int starts = settings.getFiveStarAddressBarVideoDownloadTimes();

        // The page's download goes through the save dialog to the service.
        String url = base + "/files/report.pdf";
        shadowOf(openPage(activity)).getDownloadListener().onDownloadStart(url, "agent",
                "attachment; filename=report.pdf", "application/pdf", SIZE);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(starts + 1, settings.getFiveStarAddressBarVideoDownloadTimes());
        Intent start = startedService("START_DOWNLOAD_FILE");
        assertNotNull(start);

        // The service fetches the file; its notification shows the progress, and its broadcasts
        // show the download-done popup.
        runService(start);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> progressShown(notifications) > 0);
        assertTrue(progressShown(notifications) < 100);
        rest.countDown();
        final File file = new File(dir, "report.pdf");
        final View root = activity.getWindow().getDecorView();
        waitUntil(() -> {
            View done = root.findViewById(R.id.download_done_root_view);
            return done != null && done.getVisibility() == View.VISIBLE;
        });
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals("report.pdf", ((TextView) root.findViewById(R.id.download_name)).getText().toString());
        assertEquals(activity.getString(R.string.dl_complete_view_btn_check),
                ((TextView) root.findViewById(R.id.download_done_play_btn)).getText().toString());

        // What finished while the UI was away comes back on the post-init request (type 7).
        settings.setLatestDownloadFileName("");
        runService(postUiFinish);
        waitUntil(() -> file.getAbsolutePath().equals(settings.getLatestDownloadFileName()));
    }

    /** A link that is not http or https is refused with its message, and nothing goes to the service. */
    @Test
    public void invalidUrlIsRefused() {
        BrowserActivity activity = startBrowser();
        shadowOf(openPage(activity)).getDownloadListener().onDownloadStart("ftp://127.0.0.1/report.pdf", "agent",
                null, "application/pdf", SIZE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Can only download \"http\" or \"https\" URLs.", ShadowToast.getTextOfLatestToast());
        assertNull(startedService("START_DOWNLOAD_FILE"));
    }
}
