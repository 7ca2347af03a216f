/*
 * Robolectric tests of the files manager. They write files into the first storage root and check
 * that FileManager's per-extension summary counts visible files only. They then open the list for
 * a category in a ToolkitActivity and rename and delete files through the FilesListView page that
 * contains the list. Lists load asynchronously, so each check waits with waitFor until the adapter
 * or empty layout reflects the change. Each test sets up a DownloadActivity before it writes
 * files.
 */
package com.galvano.toolkit;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.toolkit.download.DownloadActivity;
import com.galvano.toolkit.filesmanager.model.FileItem;
import com.galvano.toolkit.filesmanager.model.FileManager;
import com.galvano.toolkit.filesmanager.model.FileSummary;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;
import com.galvano.toolkit.filesmanager.sub.FilesListView;
import com.galvano.toolkit.filesmanager.widget.EmptyLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The files manager counts the files of a category in the storage folders, lists them, renames
 * and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesManagerTest {

    /**
     * Writes a zero-filled file of the given size into the first storage root, creating the folder
     * if needed.
     */
    private static File write(String name, int size) throws Exception {
        File dir = new File(StorageHelper.getRootList().get(0));
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void countsListsRenamesAndDeletes() throws Exception {
        Robolectric.buildActivity(DownloadActivity.class).setup();
        File apk = write("a.apk", 4);
        write("b.zip", 7);
        // The dot-prefixed file must not be counted, so the apk summary reads 1 file of 4 bytes.
        write(".hidden.apk", 3);

        // toBlocking().single() waits for the summary stream's one value and fails if it emits
        // more or none.
        FileSummary apks = FileManager.getInstance().getSummary("apk").toBlocking().single();
        assertEquals(1, apks.count);
        assertEquals(4, apks.totalSize);
        assertEquals(1, FileManager.getInstance().getSummary("zip").toBlocking().single().count);

        ToolkitActivity activity = openFilesList("apk");
        final ListView list = (ListView) activity.findViewById(R.id.list_files);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());

        // The page that owns rename and delete is three parents above the list view.
        FilesListView page = (FilesListView) list.getParent().getParent().getParent();
        final File renamed = new File(apk.getParent(), "c.apk");
        page.renameFile(apk.getPath(), renamed.getPath());
        // Waits until the file exists under its new name and the adapter's first item shows the
        // new path.
        waitFor(() -> renamed.exists() && renamed.getPath().equals(((FileItem) list.getAdapter().getItem(0)).path));
        assertFalse(apk.exists());
        assertEquals(renamed.getPath(), ((FileItem) list.getAdapter().getItem(0)).path);

        page.deleteFiles(renamed.getPath());
        final EmptyLayout empty = (EmptyLayout) activity.findViewById(R.id.empty_layout);
        // After the only apk is deleted, the empty layout must report status 1003.
        waitFor(() -> !renamed.exists() && empty.getEmptyStatus() == 1003);
        assertFalse(renamed.exists());
        assertEquals(1003, empty.getEmptyStatus());
    }

    @Test
    public void aRenamedFileKeepsAHashInItsName() throws Exception {
        Robolectric.buildActivity(DownloadActivity.class).setup();
        File apk = write("d.apk", 4);
        final ListView list = filledList("apk");

        FilesListView page = (FilesListView) list.getParent().getParent().getParent();
        // The '#' must survive in both the file name and the listed name. The finally block
        // removes whichever file is left.
        final File renamed = new File(apk.getParent(), "part#2.apk");
        try {
            page.renameFile(apk.getPath(), renamed.getPath());
            waitFor(() -> renamed.exists() && renamed.getPath().equals(((FileItem) list.getAdapter().getItem(0)).path));
            assertEquals("part#2.apk", ((FileItem) list.getAdapter().getItem(0)).name);
        } finally {
            apk.delete();
            renamed.delete();
        }
    }

    @Test
    public void closingOneListLeavesTheOtherReloading() throws Exception {
        Robolectric.buildActivity(DownloadActivity.class).setup();
        File first = write("e.apk", 4);
        final ListView list = filledList("apk");
        final int before = list.getAdapter().getCount();
        // A second list is opened and fully destroyed, and the first list must still reload
        // afterwards.
        ActivityController<ToolkitActivity> other = Robolectric.buildActivity(ToolkitActivity.class,
                filesListIntent("zip")).setup();
        other.pause().stop().destroy();

        File second = write("f.apk", 4);
        try {
            // Storage mounted: DownloadsFilesView announces it and open lists reload.
            RxBus.getInstance().post(new Event(4));
            // The newly written apk must appear as exactly one extra row after the event.
            waitFor(() -> list.getAdapter().getCount() == before + 1);
        } finally {
            first.delete();
            second.delete();
        }
    }

    /**
     * The category extension travels in the "file_category_index" extra, and the layout extra
     * makes ToolkitActivity show the files list.
     */
    private static Intent filesListIntent(String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolkitActivity.class);
        intent.putExtra(ToolkitActivity.EXTRA_CONTENT_LAYOUT, R.layout.list_files_layout);
        intent.putExtra("file_category_index", category);
        return intent;
    }

    /** The category's files list, once it shows a row. */
    private static ListView filledList(String category) throws Exception {
        final ListView list = (ListView) openFilesList(category).findViewById(R.id.list_files);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Builds the activity through create, start and resume, and returns it right away, before its
     * list has loaded.
     */
    private static ToolkitActivity openFilesList(String category) {
        return Robolectric.buildActivity(ToolkitActivity.class, filesListIntent(category)).setup().get();
    }
}
