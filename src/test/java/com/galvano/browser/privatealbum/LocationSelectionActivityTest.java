/*
 * Exercises the download location picker. It lists a folder under the download directory, and
 * choosing it with OK makes a ".XPDownloader" folder inside it the current storage root and the
 * download folder. The second test checks that an album image row stored under
 * Movies/..XPDownloader is rewritten to the same relative path under Movies/.XPDownloader. The
 * main looper is idled after OK so that work posted there is done before the asserts.
 */
package com.galvano.browser.privatealbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.download_refactor.DownloadDirectory;
import com.privacy.fast.xpdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocationSelectionActivityTest {

    @Before
    public void freshState() throws Exception {
        AlbumActivityTest.freshAlbumState();
    }

    @Test
    public void chooseTheHiddenDownloadFolder() {
        // Movies is made so the picker has a folder to list; it must be the only one.
        File movies = new File(DownloadDirectory.getDownloadDirectory(RuntimeEnvironment.getApplication(), true), "Movies");
        movies.mkdirs();
        // DownloadSettingView's location row
        LocationSelectionActivity picker = Robolectric.buildActivity(LocationSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationSelectionActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.folder_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // A click on the row's view picks the folder; OK then applies the choice.
        list.getAdapter().getView(0, null, list).performClick();
        picker.findViewById(R.id.ok_button).performClick();
        // Idling runs whatever the OK handler posted to the main looper before anything is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected root is the chosen folder plus ".XPDownloader", for example <download
        // dir>/Movies/.XPDownloader.
        String hidden = new File(movies, ".XPDownloader").getPath();
        assertEquals(hidden, StorageHelper.getCurrentRoot());
        assertEquals(hidden, BrowserSettings.getInstance().getDownloadFolder());
        assertTrue(StorageHelper.getRootList().contains(hidden));
        // The hidden folder must exist on disk, not only in the settings.
        assertTrue(new File(hidden).isDirectory());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aPhotoInASubfolderFollowsTheMovedFolder() throws Exception {
        File movies = new File(DownloadDirectory.getDownloadDirectory(RuntimeEnvironment.getApplication(), true), "Movies");
        File photo = new File(movies, "..XPDownloader/trip/a.jpg");
        // The parent folders and an empty file are created so the photo really exists at the
        // stored path.
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        ContentValues row = new ContentValues();
        row.put(AlbumContract.Images.COLUMN_DATA, photo.getPath());
        // Only the data column is set; that path is what the move must rewrite.
        RuntimeEnvironment.getApplication().getContentResolver().insert(AlbumContract.Images.CONTENT_URI, row);
        LocationSelectionActivity picker = Robolectric.buildActivity(LocationSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationSelectionActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.folder_list_view);
        // The first listed folder is picked, as in the test above.
        list.getAdapter().getView(0, null, list).performClick();
        picker.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String moved = new File(movies, ".XPDownloader/trip/a.jpg").getPath();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AlbumContract.Images.CONTENT_URI,
                new String[] {AlbumContract.Images.COLUMN_DATA}, null, null, null)) {
            // moveToFirst is false on an empty cursor, so this also proves the row survived the
            // move.
            assertTrue(c.moveToFirst());
            // For example <dir>/Movies/..XPDownloader/trip/a.jpg must now read
            // <dir>/Movies/.XPDownloader/trip/a.jpg, with the trip subfolder kept.
            assertEquals(moved, c.getString(0));
        }
    }
}
