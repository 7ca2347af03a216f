package com.galvano.toolkit.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvano.browser.KBrowserService;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.download_refactor.db.DownloadProvider;
import com.privacy.fast.xpdownloader.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Shared steps of the downloads screen tests: the running browser over the records the download
 * engine keeps (a finished file and a running one), the screen opened from the browser's menu, and
 * its rows. The browser's singletons start once per JVM, so each test class holds one test.
 */
abstract class DownloadScreenBase {
    Application app;
    File dir;
    File done;
    File part;
    long doneId;
    long partId;
    BrowserActivity browser;
    DownloadActivity screen;
    ExpandableListView list;
    DownloadListAdapter adapter;

    /** Work left on the data and download threads would outlive the test (see ToolkitPagesTest). */
    @After
    public void finishThreadWork() {
        shadowOf(TaskExecutor.getHandler(2).getLooper()).idle();
        shadowOf(TaskExecutor.getHandler(3).getLooper()).idle();
    }

    /** The browser on Wi-Fi with storage access, the two records, the screen from the menu. */
    void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        done = write(new File(dir, "notes.txt"), 5);
        part = write(new File(dir, "movie.bin"), 3);

        browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(TaskExecutor.getHandler(2).getLooper()).idle();
        doneId = insert(done, 200, 5, 5);
        partId = insert(part, 192, 3, 10);

        browser.getMainController().executeCommand(21, R.string.s_label_download);
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), open.getComponent().getClassName());
        screen = Robolectric.buildActivity(DownloadActivity.class, open).setup().get();
        list = (ExpandableListView) screen.findViewById(android.R.id.list);
        adapter = (DownloadListAdapter) list.getExpandableListAdapter();
        waitFor(() -> adapter.getChildrenCount(0) + adapter.getChildrenCount(1) >= 2);
        shadowOf(app).clearStartedServices();
    }

    void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static File write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** A record as the engine stores it for a request, with the state it reached. */
    static long insert(File file, int status, long current, long total) throws Exception {
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1/" + file.getName());
        values.put("file", file.getPath());
        values.put("status", status);
        values.put("current_bytes", current);
        values.put("total_bytes", total);
        final long[] id = {-1};
        DownloadProvider.getInstance().insertDownload(values, taskId -> id[0] = taskId);
        waitFor(() -> id[0] != -1);
        return id[0];
    }

    /**
     * The next intent the UI process sent to KBrowserService with this action; intents of other
     * actions (settings the browser hands on in the background) are passed over.
     */
    Intent sent(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                assertEquals(KBrowserService.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("no " + action + " sent");
    }

    /** The state broadcast KBrowserService sends from the engine's process. */
    void engineSays(long id, int status, int reason) {
        app.sendBroadcast(new Intent("xpdownloader_action_broadcast").putExtra("xpdownloader_broadcast_type", 1)
                .putExtra("xpdownloader_id", id).putExtra("xpdownloader_status", status)
                .putExtra("download_reason", reason));
    }

    View row(long id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof DownloadListItemView && ((DownloadListItemView) child).getDownloadId() == id) {
                return child;
            }
        }
        throw new AssertionError("no row for " + id);
    }

    String hint(long id) {
        return ((TextView) row(id).findViewById(R.id.hint_bottom_left)).getText().toString();
    }

    /** Picks an entry of a finished row's menu. */
    void menu(long id, int entry) {
        row(id).findViewById(R.id.download_status_layout).performClick();
        menu(entry);
    }

    /** Picks an entry of the menu shown. */
    void menu(int entry) {
        ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View item = rows.getAdapter().getView(i, null, rows);
            if (Integer.valueOf(entry).equals(item.getTag(R.id.tag_id))) {
                rows.performItemClick(item, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(TaskExecutor.getHandler(3).getLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }
}
