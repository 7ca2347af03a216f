/*
 * Drives the album's import path under Robolectric. Test files are written under external storage,
 * and the album's more button opens the folder picker. A click on the first folder makes the album
 * request the image selection page, and the selection's result code is handed back to the album.
 * Each test starts from AlbumActivityTest.freshAlbumState and ends by waiting on the album's
 * threads. The last check waits for the album's grid or video list to reach the expected count.
 */
package com.galvano.browser.privatealbum;

import static com.galvano.browser.privatealbum.AlbumActivityTest.albumWith;
import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.galvano.browser.privatealbum.utils.AlbumDataManager;
import com.galvano.browser.privatealbum.widget.AutoLoadRecyclerView;
import com.privacy.fast.xpdownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectionActivityTest {

    @Before
    public void freshState() throws Exception {
        // Counts waited for below depend on which files and rows exist, so each test starts from
        // the same album state.
        AlbumActivityTest.freshAlbumState();
    }

    @After
    public void albumThreadsDone() throws Exception {
        // Waiting here keeps work started by one test from running into the next test's fresh
        // state.
        AlbumActivityTest.waitForAlbumThreads();
    }

    @Test
    public void importFromAGalleryFolder() throws Exception {
        // Two files in two different folders, so the folder picker is expected to list two
        // folders, the count passed to importTheFirstItem.
        writeImages("DCIM/Camera/IMG_1.jpg", "Pictures/Screenshots/Shot_1.png");

        // The album opens with a.jpg, and one imported item should then bring its grid to 2.
        AlbumActivity album = albumWith("a.jpg");
        // the album's next opening scans again: the folder must still list its image once
        AlbumDataManager.scanAndRefresh(album, AlbumDataManager.privateMode);
        importTheFirstItem(album, 2);
        final GridView albumGrid = album.findViewById(R.id.album_gridview);
        // The count is polled with waitFor instead of being read once, because the grid changes
        // only after the album handles the result.
        waitFor(() -> albumGrid.getAdapter().getCount() == 2);
    }

    @Test
    public void importAVideoFromAGalleryFolder() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_0001.mp4");
        // Parent folders are created first, or the stream could not open the file.
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Three bytes just make the file non-empty.
            out.write(new byte[] {1, 2, 3});
        }
        AlbumActivity album = AlbumActivityTest.openAlbum(2);
        // Only DCIM/Camera holds a file here, so the folder picker must list exactly one folder.
        importTheFirstItem(album, 1);
        final AutoLoadRecyclerView list = album.findViewById(R.id.private_video_list);
        // The adapter may still be null before the list is filled, so it is checked before
        // counting.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void selectAllAfterUntickingOneSelectsAll() throws Exception {
        // Both images share one folder: one folder in the picker and two items in the selection
        // grid.
        writeImages("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg");
        AlbumActivity album = albumWith("a.jpg");
        ImageSelectionActivity selection = Robolectric.buildActivity(ImageSelectionActivity.class,
                pickTheFirstFolder(album, 1).intent).setup().get();
        final GridView imageGrid = selection.findViewById(R.id.album_selection_gridview);
        waitFor(() -> imageGrid.getAdapter() != null && imageGrid.getAdapter().getCount() == 2);

        // Select all ticks both, the checkbox click unticks item 0, and the second select all must
        // tick all again rather than toggle everything off.
        selection.findViewById(R.id.album_selection_select_all).performClick();
        imageGrid.getAdapter().getView(0, null, imageGrid).findViewById(R.id.album_selection_checkbox_container).performClick();
        selection.findViewById(R.id.album_selection_select_all).performClick();
        // The import label is the import string followed by the ticked count in parentheses, here
        // "(2)" for both images.
        assertEquals(selection.getString(R.string.image_selection_import) + "(2)",
                ((TextView) selection.findViewById(R.id.album_selection_import)).getText().toString());
    }

    /** Import (more_icon), the first of the listed folders, its first item, as the user picks them. */
    private static void importTheFirstItem(AlbumActivity album, int folderCount) throws Exception {
        // The request is kept because its intent is passed to the album again with the result.
        ShadowActivity.IntentForResult request = pickTheFirstFolder(album, folderCount);
        ImageSelectionActivity selection = Robolectric.buildActivity(ImageSelectionActivity.class, request.intent)
                .setup().get();
        final GridView imageGrid = selection.findViewById(R.id.album_selection_gridview);
        waitFor(() -> imageGrid.getAdapter() != null && imageGrid.getAdapter().getCount() == 1);
        // A view built fresh for position 0 is clicked on its checkbox container to tick the first
        // item.
        imageGrid.getAdapter().getView(0, null, imageGrid).findViewById(R.id.album_selection_checkbox_container).performClick();
        selection.findViewById(R.id.album_selection_import).performClick();

        // After an import the selection page finishes with result code 1, and that same code is
        // replayed into the album.
        assertEquals(1, shadowOf(selection).getResultCode());
        // The two activities are built separately, so the result is delivered by hand, with a null
        // data intent.
        shadowOf(album).receiveResult(request.intent, shadowOf(selection).getResultCode(), null);
    }

    /** Import (more_icon) and the first of the listed folders: the album's request for the selection page. */
    private static ShadowActivity.IntentForResult pickTheFirstFolder(AlbumActivity album, int folderCount) throws Exception {
        // The more button starts the folder picker; its started intent is taken next to build
        // FolderSelectionActivity.
        album.findViewById(R.id.more_icon).performClick();
        FolderSelectionActivity folders = Robolectric.buildActivity(FolderSelectionActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        final GridView folderGrid = folders.findViewById(R.id.album_folder_gridview);
        waitFor(() -> folderGrid.getAdapter() != null && folderGrid.getAdapter().getCount() == folderCount);
        // Position 0 and id 0 stand for a tap on the first folder; the selection page's request
        // then shows up in the album's shadow.
        folderGrid.performItemClick(folderGrid.getAdapter().getView(0, null, folderGrid), 0, 0);

        // Started-for-result entries are taken in order, and the selection page's entry is the one
        // with request code 1.
        ShadowActivity.IntentForResult request = shadowOf(album).getNextStartedActivityForResult();
        while (request.requestCode != 1) { // the plain starts before it are listed too
            request = shadowOf(album).getNextStartedActivityForResult();
        }
        return request;
    }

    /**
     * Each path is relative to external storage; missing folders are made and three bytes written,
     * so every file exists and is non-empty.
     */
    private static void writeImages(String... paths) throws Exception {
        for (String path : paths) {
            File image = new File(Environment.getExternalStorageDirectory(), path);
            image.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(image)) {
                out.write(new byte[] {1, 2, 3});
            }
        }
    }
}
