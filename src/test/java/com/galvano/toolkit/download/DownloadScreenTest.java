package com.galvano.toolkit.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.browser.privatealbum.AlbumActivity;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The downloads screen, opened from the running browser's menu: its buttons and menus send the UI
 * process's intents to KBrowserService, the engine's answers (its state broadcasts) change what
 * the rows show, and open, share, rename and delete reach the file and the record.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest extends DownloadScreenBase {

    @Test
    public void downloadsScreenJobs() throws Exception {
        openScreen();
        assertEquals(partId, adapter.getChildId(0, 0));
        assertEquals(doneId, adapter.getChildId(1, 0));

        // Pause: the running row's button asks the service to pause; the engine's answer shows.
        row(partId).findViewById(R.id.download_status_layout).performClick();
        Intent pause = sent("PAUSE_DOWNLOAD");
        assertEquals(partId, pause.getLongExtra("xpdownloader_id", -1));
        engineSays(partId, 4, 14);
        waitFor(() -> screen.getString(R.string.download_detail_pause).equals(hint(partId)));

        // Resume: the paused row's button asks the service to go on; running again shows.
        row(partId).findViewById(R.id.download_status_layout).performClick();
        Intent resume = sent("RESUME_DOWNLOAD");
        assertEquals(partId, resume.getLongExtra("xpdownloader_id", -1));
        engineSays(partId, 2, 0);
        waitFor(() -> screen.getString(R.string.download_detail_speeding).equals(hint(partId)));

        // Open: a finished row opens in the album, which hands a non-media file to a viewer.
        View doneRow = row(doneId);
        list.performItemClick(doneRow, list.getPositionForView(doneRow), doneId);
        Intent album = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(done, album.getSerializableExtra("EXTRA_3RD_FILE"));
        AlbumActivity albumActivity = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(albumActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileProvider.getUriForFile(screen, screen.getPackageName() + ".fileprovider", done), view.getData());

        // Share: the finished row's menu sends the file.
        menu(doneId, R.string.share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileProvider.getUriForFile(screen, screen.getPackageName() + ".fileprovider", done), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Rename: the file gets the new name, the record and the row follow it.
        menu(doneId, R.string.menu_text_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_edit)).setText("report");
        rename.findViewById(R.id.dialog_doublebtn_right).performClick();
        File renamed = new File(dir, "report.txt");
        assertTrue(renamed.exists());
        assertFalse(done.exists());
        assertEquals(renamed.getPath(), adapter.getItemPath(doneId));
        waitFor(() -> "report.txt".equals(((TextView) row(doneId).findViewById(R.id.download_title)).getText().toString()));
        Intent modified = sent("modify_notification");
        assertEquals(doneId, modified.getLongExtra("put_value", -1));

        // Delete, file included: the service is told; the row, the file and the record go.
        menu(doneId, R.string.item_download_dialog_delete_file);
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_dialog_right).performClick();
        Intent delete = sent("DELETE_DOWNLOAD");
        assertEquals(doneId, delete.getLongArrayExtra("xpdownloader_id")[0]);
        assertTrue(delete.getBooleanExtra("xpdownloader_delete_file", false));
        waitFor(() -> adapter.getChildrenCount(1) == 0);
        assertFalse(renamed.exists());
        adapter.resetData();
        waitFor(() -> adapter.getChildrenCount(0) == 1);
        assertEquals(0, adapter.getChildrenCount(1));
    }
}
