/*
 * Runs the browser and KBrowserService in one Robolectric process. NetworkUtils.setProcessName
 * switches between the main process name and the ":kbrowser_service" one, so code that branches on
 * the process acts as it would in each. The first test makes browser-side changes and collects the
 * intents they start for KBrowserService. It then replays them through the service controller and
 * checks the service's statics, settings, whitelist and download list. The second checks that
 * shortcuts cleared on the service side are gone once the browser gets the resulting activity
 * intent.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galvano.browser.android.provider.BrowserProviderHelper;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;

import kk.cc.antivirus.common.utils.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * KBrowserService runs the settings the browser process hands it: each intent its senders send
 * reaches the service (run by the service controller, in its own process) and changes what the
 * service process reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHostShadows.IconDatabase.class)
public class KBrowserServiceTest {

    @Test
    public void runsTheActionsItsSendersSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String main = app.getPackageName();
        // Starting the browser activity first sets up the browser side the later calls need;
        // idling runs its posted work.
        Robolectric.buildActivity(BrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The service is up and has read its (empty) list.
        NetworkUtils.setProcessName(main + ":kbrowser_service");
        // Created under the service process name, so the service takes its service-process path.
        ServiceController<KBrowserService> service = Robolectric.buildService(KBrowserService.class).create();
        // Idling TaskExecutor's handler 3 runs the service's queued read of its list before the
        // main looper's follow-up work.
        shadowOf(TaskExecutor.getHandler(3).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        NetworkUtils.setProcessName(main);

        // The browser process: a setting changed, a URL allowed on mobile data, a download renamed.
        File file = new File(app.getFilesDir(), "clip.mp4");
        // A real file, so the rename below has something to move.
        file.createNewFile();
        DownloadInfo info = new DownloadInfo();
        info.id = 7;
        info.path = file.getPath();
        // Registers download 7 as completed at that path. The later rename leaves this entry with
        // no record behind it.
        DownloadService.getInstance().onTaskCompleted(true, 7, info);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing makes the loop below collect only the intents started by the four calls that
        // follow.
        shadowOf(app).clearStartedServices();
        BrowserSettings.getInstance().setWifiDownloadOnly(false);
        BrowserSettings.getInstance().setMaxDownloadFileNum(5);
        MobileUrlWhitelist.getInstance().addUrl(app, "http://127.0.0.1/a.bin");
        ImageUtils.renameMediaPath(file.getPath(), new File(app.getFilesDir(), "clip2.mp4").getPath());
        List<Intent> sent = new ArrayList<Intent>();
        Intent intent;
        // Drains the started-services queue and keeps only intents for KBrowserService. Four are
        // expected, as many as the calls above.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (KBrowserService.class.getName().equals(intent.getComponent().getClassName())) {
                sent.add(intent);
            }
        }
        assertEquals(4, sent.size());

        // The service process, with its own whitelist, runs them.
        java.lang.reflect.Field whitelist = MobileUrlWhitelist.class.getDeclaredField("instance");
        whitelist.setAccessible(true);
        whitelist.set(null, null);
        NetworkUtils.setProcessName(main + ":kbrowser_service");
        for (Intent each : sent) {
            service.withIntent(each).startCommand(0, 1);
        }
        // The false passed to setWifiDownloadOnly arrives as 0 in the service's static.
        assertEquals(0, KBrowserService.wifiDownloadOnly);
        assertEquals(5, KBrowserService.maxDownloadFileNum);
        assertEquals(5, BrowserSettings.getInstance().getMaxDownloadFileNum());
        assertTrue(MobileUrlWhitelist.getInstance().contains("http://127.0.0.1/a.bin"));
        // Running the intents must not start any further service.
        assertTrue(shadowOf(app).getNextStartedService() == null);
        // modify_notification reads the list again: the renamed entry, which has no record, goes.
        long end = System.currentTimeMillis() + 10000;
        while (DownloadService.getInstance().getTask(7) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(DownloadService.getInstance().getTask(7));
    }

    @Test
    public void aSettingForgottenInTheServiceProcessIsRemovedByTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        String main = app.getPackageName();
        // The controller is kept so the browser can be handed a new intent later.
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserSettings.getInstance().addShortcutUrl("http://example.com/");
        // Clearing makes getNextStartedActivity return only the activity started from the service
        // side below.
        shadowOf(app).clearNextStartedActivities();

        NetworkUtils.setProcessName(main + ":kbrowser_service");
        Robolectric.buildService(KBrowserService.class).create();
        // The shortcuts are cleared while the process name is the service's, as the service
        // process would do it.
        BrowserProviderHelper.clearShortcuts(app.getContentResolver());
        NetworkUtils.setProcessName(main);
        // Handing the started activity intent to the running browser is what makes it drop the
        // shortcut from its own settings.
        browser.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BrowserSettings.getInstance().getShortcutUrls().isEmpty());
    }
}
