/*
 * Each test builds a DownloadCheckTask on a plain Activity, or drives a real browser page's
 * download, and reads the outcome from the latest dialog, the latest toast or the queue of started
 * services. setUp gives every test a passing baseline: an existing save folder with free space, a
 * connected Wi-Fi network and a freshly initialised network-status dispatcher. Each refusal test
 * changes exactly one of these and expects no START_DOWNLOAD_FILE intent.
 */
package com.galvano.download_refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvano.browser.KBrowserService;
import com.galvano.browser.Tab;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.download_refactor.netstatus_manager.NetStatusDispatcher;
import com.privacy.fast.xpdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The checks the browser process runs before it hands a download to KBrowserService: a folder it
 * can't write, too little room and no network each stop the download with their message; a
 * download that passes goes to the service as START_DOWNLOAD_FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCheckTaskTest {
    private static final String URL = "http://127.0.0.1:1/file.bin";

    private Activity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The folder exists before it becomes the save path, so the writable-folder check passes
        // unless a test replaces the path.
        dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        BrowserSettings.getInstance().setSystemStringValue(dir.getAbsolutePath());
        // 2^20 blocks with 2^19 free and available: room for the 1000-byte files, far too little
        // for the 2^40 bytes of tooLittleSpaceIsRefused.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        // A connected Wi-Fi network is reported so the network check passes until
        // noNetworkIsRefused clears it.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The dispatcher singleton is cleared by reflection and initialised again with this test's
        // context, so it holds no context from an earlier test in the same JVM.
        java.lang.reflect.Field field = NetStatusDispatcher.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        NetStatusDispatcher.getInstance().init(activity.getApplicationContext(), TaskExecutor.getHandler(2));
    }

    /**
     * Only the size varies; checkAndDownload(0) is followed by an idle so dialogs, toasts and
     * service starts it posted are recorded before the assertions.
     */
    private void check(long size) {
        new DownloadCheckTask(activity, new Request(Uri.parse(URL)), URL, "agent", null, size, null, false, 0,
                "file.bin").checkAndDownload(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The next START_DOWNLOAD_FILE sent to the service; the other intents the app sent are skipped. */
    private Intent startedService() {
        // Each call consumes intents from Robolectric's started-service queue, so skipped ones are
        // gone for later calls; null once the queue is empty.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("START_DOWNLOAD_FILE".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void passingDownloadGoesToTheService() {
        // 1000 bytes fits the registered free space and the network is up, so the download goes
        // straight to the service without a dialog.
        check(1000);
        Intent intent = startedService();
        assertNotNull(intent);
        assertEquals("START_DOWNLOAD_FILE", intent.getAction());
        assertEquals(KBrowserService.class.getName(), intent.getComponent().getClassName());
        Request request = intent.getParcelableExtra("xpdownloader_request");
        // The request's "file" value is the save folder joined with the given name.
        assertEquals(new File(dir, "file.bin").getAbsolutePath(), request.toContentValues().getAsString("file"));
    }

    /**
     * Before the album, files or settings screens first open, a page's download in the browser
     * goes to the root the files manager scans.
     */
    @Test
    @Config(shadows = WebHostShadows.IconDatabase.class)
    public void firstDownloadGoesToTheFilesManagersRoot() {
        // The save path is emptied so the browser chooses its own folder.
        BrowserSettings.getInstance().setSystemStringValue("");
        // Free space is registered on the storage root, where this download is expected to go.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Write permission is granted up front so the browser doesn't stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        // A page is loaded to get a tab whose WebView has the browser's download listener.
        Tab tab = browser.getMainController().loadUrl(new LoadRequest("http://127.0.0.1:1/page"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is called as WebView would call it, with a disposition naming file.bin and
        // a length of 1000.
        shadowOf((WebView) tab.getWebView().getWebView()).getDownloadListener().onDownloadStart(URL, "agent",
                "attachment; filename=file.bin", "application/octet-stream", 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The request reaches the service only after the save dialog's right button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Request request = startedService().getParcelableExtra("xpdownloader_request");
        assertEquals(new File(StorageHelper.getCurrentRoot(), "file.bin").getAbsolutePath(),
                request.toContentValues().getAsString("file"));
    }

    /** A name without a dot is offered whole in the save dialog and the download keeps it. */
    @Test
    public void nameWithoutDotIsKept() {
        // Unlike check(), which passes 0 and needs no dialog, argument 1 leads to the save dialog
        // confirmed below.
        new DownloadCheckTask(activity, new Request(Uri.parse(URL)), URL, "agent", null, 1000, null, false, 0,
                "README").checkAndDownload(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = startedService();
        assertNotNull(intent);
        Request request = intent.getParcelableExtra("xpdownloader_request");
        // The file keeps the bare name "README", with nothing added.
        assertEquals(new File(dir, "README").getAbsolutePath(), request.toContentValues().getAsString("file"));
    }

    @Test
    public void unwritableFolderIsRefused() throws Exception {
        // blocker is a plain file, so a Download folder under it can't be created and the save
        // path can't be written.
        File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
        blocker.createNewFile();
        BrowserSettings.getInstance().setSystemStringValue(new File(blocker, "Download").getAbsolutePath());
        check(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(R.string.download_save_dir_unavailable)));
        assertNull(startedService());
    }

    @Test
    public void tooLittleSpaceIsRefused() {
        // 2^40 bytes is more than the registered free space.
        check(1L << 40);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(R.string.s_download_hint_sd_card_no_space)));
        assertNull(startedService());
    }

    @Test
    public void noNetworkIsRefused() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(manager).setActiveNetworkInfo(null);
        check(1000);
        // This refusal comes as a toast, not a dialog as in the two cases above.
        assertEquals(activity.getString(R.string.download_detail_network_error), ShadowToast.getTextOfLatestToast());
        assertNull(startedService());
    }
}
