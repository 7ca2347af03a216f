/*
 * Tests the private album through its screens. A finished download is faked by writing a small
 * file into StorageHelper's current root; the album is opened with media type 1 for images and 2
 * for videos. Tests then drive the grid, the video list, the pager and the dialogs with clicks.
 * They check the results on disk, as row counts of the album's content provider tables, and as
 * intents Robolectric records. Because the album works on background threads, the tests poll with
 * waitFor, and waitForAlbumThreads after each test keeps that work from running into the next one.
 * The public static helpers can be used from other test classes too.
 */
package com.galvano.browser.privatealbum;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.browser.privatealbum.utils.ActivityStack;
import com.galvano.browser.privatealbum.utils.AlbumDataManager;
import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.browser.privatealbum.utils.ThumbnailInfo;
import com.galvano.browser.privatealbum.widget.AlbumViewPager;
import com.galvano.browser.privatealbum.widget.AutoLoadRecyclerView;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.mediaplayer.VideoPlayerActivity;
import com.privacy.fast.xpdownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    /**
     * StorageHelper, BrowserSettings, AlbumDataManager and ActivityStack keep the download folder,
     * the first test's application and earlier tests' album screens for the whole run, while
     * Robolectric gives every test a new application and external storage: forget them, so they
     * are set up again for this test.
     */
    @Before
    public void freshState() throws Exception {
        freshAlbumState();
    }

    /**
     * The download folder settings are emptied before StorageHelper's cached root and root list
     * are nulled, so whatever StorageHelper works out next starts from empty settings.
     * AlbumDataManager is then set up again on this test's application.
     */
    public static void freshAlbumState() throws Exception {
        BrowserSettings.getInstance().setDownloadFolder("");
        BrowserSettings.getInstance().setDownloadFolderList(new ArrayList<String>());
        clear(StorageHelper.class, "currentRoot");
        clear(StorageHelper.class, "rootList");
        clear(AlbumDataManager.class, "instance");
        AlbumDataManager.init(RuntimeEnvironment.getApplication());
        // Closes album screens that earlier tests left open.
        ActivityStack.getInstance().finishAll();
        ImageUtils.setDownloadCompleteCallback(null); // as an album's onDestroy does
    }

    /** The album's worker threads must not run on into the next test. */
    @After
    public void albumThreadsDone() throws Exception {
        waitForAlbumThreads();
    }

    public static void waitForAlbumThreads() throws Exception {
        // Waits until no thread other than the current one has a frame of a privatealbum class
        // anywhere in its stack. A pooled thread counts as done once it has left album code, even
        // if the thread itself stays alive.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.galvano.browser.privatealbum."))));
    }

    /**
     * Nulls a static field through reflection; the null target in set only works for a static
     * field.
     */
    static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A file of a few bytes in the current download folder, as a finished download leaves it. */
    public static File download(String name) throws Exception {
        // The root and the file's parent are both created, so names with a subfolder, such as
        // "sub/b.jpg", work too.
        File dir = new File(StorageHelper.getCurrentRoot());
        dir.mkdirs();
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file must not be empty: scanShowsOnlyRealMediaOnceEach expects an empty .jpg to
            // be left out.
            out.write(new byte[] {1, 2, 3, 4});
        }
        return file;
    }

    /** Runs the main looper until the album's worker threads have posted what is asked for. */

    /** Opens the album as the files page does (FilesCategoryPresenter.openAlbum). */
    public static AlbumActivity openAlbum(int mediaType) {
        // The media type is set before the activity is built: the tests use 1 for images and 2 for
        // videos.
        AlbumActivity.setMediaType(mediaType);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class);
        intent.putExtra("EXTRA_IS_FROM", 1);
        // setup takes the album through create, start and resume, so its views are present when
        // this returns.
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    /** The album's video list, once it shows its one video. */
    private static AutoLoadRecyclerView oneVideoIn(AlbumActivity album) throws Exception {
        final AutoLoadRecyclerView list = album.findViewById(R.id.private_video_list);
        // Waits until the adapter is set and holds exactly one item.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        return list;
    }

    static int rows(Uri table) {
        // A query with no projection or selection counts every row; the cursor is closed when the
        // try block ends.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void downloadedImagesShowInTheGrid() throws Exception {
        download("a.jpg");
        download("b.png");
        // The text file is not an image, so three downloads must give two grid cells and two image
        // rows.
        download("notes.txt");
        final AlbumActivity album = openAlbum(1);
        final GridView grid = album.findViewById(R.id.album_gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(2, rows(AlbumContract.Images.CONTENT_URI));
        // The empty-album picture must be hidden once there are images.
        assertEquals(View.GONE, album.findViewById(R.id.default_image_view).getVisibility());
    }

    @Test
    public void downloadedVideosShowInTheList() throws Exception {
        download("clip.mp4");
        final AlbumActivity album = openAlbum(2);
        final AutoLoadRecyclerView list = oneVideoIn(album);
        // The video list shows the clip and its table holds one row.
        assertEquals(1, rows(AlbumContract.Videos.CONTENT_URI));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aVideoNameWithAHashShowsWhole() throws Exception {
        download("take#2.mp4");
        final AlbumActivity album = openAlbum(2);
        final AutoLoadRecyclerView list = oneVideoIn(album);
        // The row's name is read only after the album threads are done and the looper has run, so
        // the bound text is final.
        waitForAlbumThreads();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = list.getChildAt(0).findViewById(R.id.private_video_name);
        // The name must show whole, including the '#' and what follows it.
        assertEquals("take#2.mp4", name.getText().toString());
    }

    /** The album with the given downloaded images, their grid filled. */
    static AlbumActivity albumWith(String... names) throws Exception {
        for (String name : names) {
            download(name);
        }
        AlbumActivity album = openAlbum(1);
        final GridView grid = album.findViewById(R.id.album_gridview);
        // The grid must hold exactly as many cells as names were given; the album threads then
        // finish before the album is returned.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == names.length);
        waitForAlbumThreads();
        return album;
    }

    /** Taps the grid cell at position, as the user opens one image. */
    static AlbumViewPager openInPager(AlbumActivity album, int position) {
        GridView grid = album.findViewById(R.id.album_gridview);
        // Each click gets a new view from the adapter, and the position serves as both position
        // and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return album.findViewById(R.id.album_viewpager);
    }

    @Test
    public void oneImageOpensInThePager() throws Exception {
        AlbumActivity album = albumWith("a.jpg", "b.jpg");
        // Cell 1 of two images opens the pager on item 1, and the index label counts from one:
        // "2/2".
        AlbumViewPager pager = openInPager(album, 1);
        assertEquals(View.VISIBLE, album.findViewById(R.id.album_viewpager_container).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", ((TextView) album.findViewById(R.id.album_pager_index)).getText().toString());
    }

    @Test
    public void deleteRemovesFileAndRow() throws Exception {
        AlbumActivity album = albumWith("a.jpg", "b.jpg");
        AlbumViewPager pager = openInPager(album, 0);
        GridView grid = album.findViewById(R.id.album_gridview);
        // The path is read before the delete, because the adapter changes after it.
        String path = ((ThumbnailInfo) grid.getAdapter().getItem(0)).getDataPath();
        album.findViewById(R.id.album_pager_delete).performClick();
        // The right button of the confirm dialog carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_right).performClick();
        assertFalse(new File(path).exists());
        assertFalse(ImageUtils.existsInPrivate(album, path, 1));
        // One of the two rows is left, and the pager shrinks to one page with it.
        assertEquals(1, rows(AlbumContract.Images.CONTENT_URI));
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void renameRenamesFileAndRow() throws Exception {
        AlbumActivity album = albumWith("a.jpg");
        openInPager(album, 0);
        album.findViewById(R.id.popup_more_menu_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("holiday");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        final File renamed = new File(StorageHelper.getCurrentRoot(), "holiday.jpg");
        waitFor(() -> renamed.exists());
        assertFalse(new File(StorageHelper.getCurrentRoot(), "a.jpg").exists());
        // The private record must now hold the new path, with media type 1.
        assertTrue(ImageUtils.existsInPrivate(album, renamed.getPath(), 1));
    }

    @Test
    public void shareAndOpenWithSendTheIntent() throws Exception {
        AlbumActivity album = albumWith("a.jpg");
        openInPager(album, 0);
        album.findViewById(R.id.album_pager_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // a file:// uri leaving the app is refused from Android 7 (FileUriExposedException)
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a content uri whose path still ends with the file name.
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("/a.jpg"));
        // The read grant must be set so the receiving app can open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Open-with must give the same kind of uri and grant, this time as the data of a view
        // intent.
        album.findViewById(R.id.popup_more_menu_view_with).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith("/a.jpg"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void screenOffClosesTheAlbum() throws Exception {
        AlbumActivity album = albumWith("a.jpg");
        // The screen-off broadcast is delivered when the looper runs, and the album must finish on
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(album.isFinishing());
    }

    @Test
    public void albumOpensFromAFinishedDownload() throws Exception {
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the browser's startup work before the download is faked.
        shadowOf(Looper.getMainLooper()).idle();
        File photo = download("photo.jpg");
        // KBrowserService.broadcastPostUiFinish: the finished files reach MainController
        Intent finished = new Intent("xpdownloader_action_broadcast");
        finished.putExtra("xpdownloader_broadcast_type", 7);
        finished.putStringArrayListExtra("xpdownloader_item_type", new ArrayList<>(Arrays.asList(photo.getPath())));
        RuntimeEnvironment.getApplication().sendBroadcast(finished);
        shadowOf(Looper.getMainLooper()).idle();
        // KBrowserService.openFileFromNotify: the notification's tap opens the file
        DownloadInfo info = new DownloadInfo();
        info.path = photo.getPath();
        Intent open = new Intent();
        open.putExtra("open_file_from_notify", true);
        open.putExtra("xpdownloader_item_info", info);
        open.putExtra("START_INTENT_TYPE", 1);
        // Delivering the notification's intent to the running browser makes it start the album;
        // the started intent is then used to build the album.
        browser.newIntent(open);
        Intent albumIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        AlbumViewPager pager = album.findViewById(R.id.album_viewpager);
        assertEquals(View.VISIBLE, album.findViewById(R.id.album_viewpager_container).getVisibility());
        assertFalse(album.isFinishing());
        // The album opened this way must show the pager right away, with only the downloaded photo
        // in it.
        assertEquals(1, pager.getAdapter().getCount());
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void scanShowsOnlyRealMediaOnceEach() throws Exception {
        // The setup has five inputs: a file in the root, one in a subfolder, a file named like a
        // video thumbnail, an empty .jpg, and a row for a file that does not exist.
        download("a.jpg");
        download("sub/b.jpg");
        download("THUMB_c.mp4.jpg");
        new File(StorageHelper.getCurrentRoot(), "empty.jpg").createNewFile();
        ContentValues gone = new ContentValues();
        gone.put(AlbumContract.Images.COLUMN_DATA, StorageHelper.getCurrentRoot() + "/gone.jpg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(AlbumContract.Images.CONTENT_URI, gone);
        // The album is opened twice, so a second scan must not add rows or cells twice.
        for (int open = 0; open < 2; open++) {
            final GridView grid = openAlbum(1).findViewById(R.id.album_gridview);
            waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
            waitForAlbumThreads();
            ImageUtils.setDownloadCompleteCallback(null); // the album closes
        }
        // The grid shows two images, while the table ends with three rows.
        assertEquals(3, rows(AlbumContract.Images.CONTENT_URI));
    }

    @Test
    public void renameToATakenNameKeepsBothFiles() throws Exception {
        AlbumActivity album = albumWith("a.jpg", "b.jpg");
        GridView grid = album.findViewById(R.id.album_gridview);
        // The grid order is not assumed; the index of a.jpg is looked up.
        int index = ((ThumbnailInfo) grid.getAdapter().getItem(0)).getDataPath().endsWith("/a.jpg") ? 0 : 1;
        openInPager(album, index);
        album.findViewById(R.id.popup_more_menu_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("b");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        // b.jpg is already taken, so renaming a.jpg to "b" must give "b(1).jpg" and leave b.jpg in
        // place.
        final File renamed = new File(StorageHelper.getCurrentRoot(), "b(1).jpg");
        waitFor(() -> renamed.exists());
        assertTrue(new File(StorageHelper.getCurrentRoot(), "b.jpg").exists());
        assertTrue(ImageUtils.existsInPrivate(album, renamed.getPath(), 1));
    }

    @Test
    public void finishedVideoOrOtherFileIsHandedOn() throws Exception {
        // the open comes from BrowserActivity; any Activity starts the album the same way
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadInfo video = new DownloadInfo();
        video.path = download("clip.mp4").getPath();
        // The helper starts the album; the album is built from that intent and is expected to hand
        // the video on.
        DownloadOpenHelper.openDownloadInViewer(browser, true, video, false);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Intent play = shadowOf(album).getNextStartedActivity();
        // The album starts the player with the video's path as data and finishes itself.
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.path, play.getDataString());
        assertEquals(3, play.getIntExtra(VideoPlayerActivity.EXTRA_VIDEO_SOURCE, -1));
        assertTrue(album.isFinishing());

        DownloadInfo other = new DownloadInfo();
        other.path = download("song.mp3").getPath();
        // For a file that is neither image nor video, the album must start a view intent for it
        // and finish.
        DownloadOpenHelper.openDownloadInViewer(browser, false, other, false);
        album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // This intent is read from the application's record, where the first part of the test read
        // the album's own.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith(other.path));
        assertTrue(album.isFinishing());
    }

    @Test
    public void importIsOfferedAgainAfterEditMode() throws Exception {
        AlbumActivity album = albumWith("a.jpg");
        album.findViewById(R.id.album_edit).performClick();
        // Entering and leaving edit mode must bring the import icon back.
        album.findViewById(R.id.album_edit_done).performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.more_icon).getVisibility());
    }

    @Test
    public void deleteBySelectionAndFromTheVideoMenu() throws Exception {
        AlbumActivity album = albumWith("a.jpg", "b.jpg");
        final GridView grid = album.findViewById(R.id.album_gridview);
        album.findViewById(R.id.album_edit).performClick();
        for (int i = 0; i < 2; i++) {
            // In edit mode, clicking a cell selects it, so both images get selected.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        album.findViewById(R.id.album_delete_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_right).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 0);
        assertEquals(0, rows(AlbumContract.Images.CONTENT_URI));
        assertFalse(new File(StorageHelper.getCurrentRoot(), "a.jpg").exists());
        // With every image deleted, the empty-album picture shows again.
        assertEquals(View.VISIBLE, album.findViewById(R.id.default_image_view).getVisibility());

        ImageUtils.setDownloadCompleteCallback(null); // the image album closes
        File clip = download("clip.mp4");
        album = openAlbum(2);
        final AutoLoadRecyclerView list = oneVideoIn(album);
        waitForAlbumThreads();
        // A long click opens the row's popup menu, read back from Robolectric's latest popup.
        list.getChildAt(0).performLongClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0); // R.string.menu_text_delete
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(clip.exists());
        assertEquals(0, rows(AlbumContract.Videos.CONTENT_URI));
        // Deleting a video also removes its thumbnail rows.
        assertEquals(0, rows(AlbumContract.VideoThumbnails.CONTENT_URI));
    }

    @Test
    public void renameAVideoFromTheListMenu() throws Exception {
        download("clip.mp4");
        AlbumActivity album = openAlbum(2);
        final AutoLoadRecyclerView list = oneVideoIn(album);
        waitForAlbumThreads();
        list.getChildAt(0).performLongClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2); // R.string.menu_text_rename
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("movie");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        final File renamed = new File(StorageHelper.getCurrentRoot(), "movie.mp4");
        // The wait covers both the new file and its private record with media type 2.
        waitFor(() -> renamed.exists() && ImageUtils.existsInPrivate(album, renamed.getPath(), 2));
        assertFalse(new File(StorageHelper.getCurrentRoot(), "clip.mp4").exists());
        // The rename keeps a single video row instead of adding one.
        assertEquals(1, rows(AlbumContract.Videos.CONTENT_URI));
    }

    /** Holding a finger on a video shows its menu; lifting the finger does not also play it. */
    @Test
    public void aLongPressOnAVideoShowsItsMenuWithoutPlayingIt() throws Exception {
        download("clip.mp4");
        AlbumActivity album = openAlbum(2);
        final AutoLoadRecyclerView list = oneVideoIn(album);
        waitForAlbumThreads();
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        // The down and up events share one down time, and the clock is moved 200 ms past the
        // long-press timeout between them. The long press must fire and show the menu, and the
        // lift must then start no activity.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertNull("lifting the finger also played the video", shadowOf(album).getNextStartedActivity());
    }
}
