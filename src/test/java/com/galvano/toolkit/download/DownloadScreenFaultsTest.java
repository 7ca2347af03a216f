package com.galvano.toolkit.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.ui.smart.widget.SmartPopRootMenu;
import com.galvano.browser.view.impl.KTitle;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.db.DownloadProvider;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The rules the downloads screen's jobs rest on: a record whose file is gone leaves the list and
 * the store; delete keeps the file unless asked; rename never overwrites another file; on mobile
 * data with Wi-Fi-only downloads, resume asks first and "continue" lets that URL go on; select
 * mode deletes the rows chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenFaultsTest extends DownloadScreenBase {

    @Test
    public void screenRules() throws Exception {
        openScreen();

        // A record whose file is gone is dropped when the list loads, its record with it.
        File lost = write(new File(dir, "lost.zip"), 4);
        long lostId = insert(lost, 200, 4, 4);
        lost.delete();
        adapter.resetData();
        waitFor(() -> adapter.getChildrenCount(1) == 1 && !stored(lostId));
        assertEquals(doneId, adapter.getChildId(1, 0));
        Intent dropped = sent("DELETE_DOWNLOAD");
        assertFalse(dropped.getBooleanExtra("xpdownloader_delete_file", true));

        // Rename onto a taken name keeps the other file and takes the next free name.
        File taken = write(new File(dir, "taken.txt"), 9);
        menu(doneId, R.string.menu_text_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_edit)).setText("taken");
        rename.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertEquals(9, taken.length());
        assertEquals(new File(dir, "taken(1).txt").getPath(), adapter.getItemPath(doneId));
        assertEquals(5, new File(dir, "taken(1).txt").length());

        // Delete without "delete the file": the record goes, the file stays.
        View row = row(doneId);
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), doneId);
        menu(R.string.item_download_dialog_delete_file);
        Dialog delete = ShadowDialog.getLatestDialog();
        ((CheckBox) delete.findViewById(R.id.checkbox1)).setChecked(false);
        delete.findViewById(R.id.choice_dialog_right).performClick();
        waitFor(() -> adapter.getChildrenCount(1) == 0 && !stored(doneId));
        assertTrue(new File(dir, "taken(1).txt").exists());

        // Wi-Fi only on mobile data: resume asks and sends nothing; "continue" lets the URL go on.
        BrowserSettings.getInstance().setWifiDownloadOnly(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        engineSays(partId, 4, 14);
        waitFor(() -> screen.getString(R.string.download_detail_pause).equals(hint(partId)));
        shadowOf(app).clearStartedServices();
        row(partId).findViewById(R.id.download_status_layout).performClick();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            assertFalse("RESUME_DOWNLOAD".equals(intent.getAction()));
        }
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialog_doublebtn_right).performClick();
        Intent allow = sent("SET_ALLOW_MOBILE_DOWNLOAD_URL");
        assertEquals("http://127.0.0.1/movie.bin", allow.getStringExtra("put_value"));
        Intent resume = sent("RESUME_DOWNLOAD");
        assertEquals(partId, resume.getLongExtra("xpdownloader_id", -1));

        // Select mode, on the downloads tab: "edit", "select all" and the delete bar remove the rows.
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.downloads_files_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((KTitle) screen.findViewById(R.id.k_title)).getActionEdit().performClick();
        screen.findViewById(R.id.left_button).performClick();
        View bar = ((SmartPopRootMenu) screen.findViewById(R.id.rootmenu_bar)).getChildAt(0);
        assertTrue(bar.isEnabled());
        bar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_dialog_right).performClick();
        Intent deleteAll = sent("DELETE_DOWNLOAD");
        assertEquals(partId, deleteAll.getLongArrayExtra("xpdownloader_id")[0]);
        waitFor(() -> adapter.isEmpty() && !stored(partId));
    }

    /** Whether the engine's store still holds the record. */
    private static boolean stored(long id) throws Exception {
        final ArrayList<DownloadInfo> result = new ArrayList<>();
        final boolean[] answered = {false};
        DownloadProvider.getInstance().queryDownloadLists(list -> {
            synchronized (result) {
                result.addAll(list);
                answered[0] = true;
            }
        });
        for (int i = 0; i < 100; i++) {
            synchronized (result) {
                if (answered[0]) {
                    for (DownloadInfo info : result) {
                        if (info.id == id) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the store did not answer");
    }
}
