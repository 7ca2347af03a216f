/*
 * Robolectric tests of VideoPlayerActivity, covering a launch from the private album, the pause
 * button, seeking by the bar and by swipe, volume and brightness swipes, the lock, sharing, and
 * the hand-off to another app when playback fails. Each test primes ShadowMediaPlayer for the
 * clip's data source before the activity starts, with either a duration or an exception, because
 * the player looks the source up when it opens it. swipe feeds a touch sequence and then idles the
 * main looper, and play builds the ACTION_VIEW launch intent. texts and findSeekBar search a view
 * tree depth-first. The album state is reset before each test, and the album threads are awaited
 * after it.
 */
package com.galvano.mediaplayer;

import static com.galvano.browser.privatealbum.AlbumActivityTest.download;
import static com.galvano.browser.privatealbum.AlbumActivityTest.openAlbum;
import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.galvano.browser.privatealbum.AlbumActivity;
import com.galvano.browser.privatealbum.AlbumActivityTest;
import com.galvano.mediaplayer.widget.media.IjkVideoView;
import com.privacy.fast.xpdownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Before
    public void freshState() throws Exception {
        // Uses AlbumActivityTest's setup, so tests that download into the album start from the
        // same state.
        AlbumActivityTest.freshAlbumState();
    }

    @After
    public void albumThreadsDone() throws Exception {
        // Waits for the album's background threads so that their work does not run on into the
        // next test.
        AlbumActivityTest.waitForAlbumThreads();
    }

    /** A swipe on the video from (x0, y0) to (x1, y1), as the finger sends it. */
    static void swipe(View view, float x0, float y0, float x1, float y1) {
        // All events share the down time t, and their event times step forward in 20 ms increments
        // up to the UP at t + 120.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The five MOVE events interpolate linearly, so the fifth lands on the end point. For x0 =
        // 100 and x1 = 500, x goes 180, 260, 340, 420, 500.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        // Idling the main looper runs whatever the gesture handlers posted before the caller makes
        // its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVideoFromTheAlbumPlays() throws Exception {
        File clip = download("clip.mp4");
        // MediaInfo(60000, 0) gives the clip a duration of 60 s and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AlbumActivity album = openAlbum(2);
        final RecyclerView list = album.findViewById(R.id.private_video_list);
        // Waits until the adapter lists exactly the one downloaded clip.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The first row is created and bound straight through the adapter, so its click listener
        // exists without a layout pass.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();

        Intent intent = shadowOf(album).getNextStartedActivity();
        // An album launch must carry source 1, whereas play() below sends source 2.
        assertEquals(1, intent.getIntExtra(VideoPlayerActivity.EXTRA_VIDEO_SOURCE, -1));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        IjkVideoView video = activity.findViewById(R.id.mp_video_view);
        assertEquals(clip.getPath(), video.getDataSource());
        assertEquals(60000, video.getDuration());
        assertTrue(video.isPlaying());

        activity.findViewById(R.id.mp_play_button).performClick();
        assertFalse(video.isPlaying());

        SeekBar bar = findSeekBar(activity.findViewById(R.id.mp_media_controller_bar));
        // With a 60 s clip, progress 50 ends at 30000 ms, so the bar runs from 0 to 100: 50 / 100
        // × 60000 = 30000.
        bar.setProgress(50);
        // setProgress alone does not seek, so the seek is triggered by the listener's
        // stop-tracking callback.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(50, bar.getProgress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, video.getCurrentPosition());

        View screen = activity.findViewById(R.id.mp_video_holder);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // A left-to-right swipe at mid height, from 10% to 50% of the width, must move playback
        // forward past 30 s.
        swipe(screen, width / 10f, height / 2f, width / 2f, height / 2f);
        assertTrue(video.getCurrentPosition() > 30000);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 1 first, so that a rise caused by the swipe can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // An upward swipe near the right edge, from 3/4 to 1/4 of the height, should raise the
        // music volume.
        swipe(screen, width * 9 / 10f, height * 3 / 4f, width * 9 / 10f, height / 4f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1);

        // The same upward swipe near the left edge should raise the window brightness above 0.5.
        swipe(screen, width / 10f, height * 3 / 4f, width / 10f, height / 4f);
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.5f);
    }

    // ---- the rules playback rests on ----

    /** Starts the player with the intent AlbumActivity.playVideo sends. */
    static VideoPlayerActivity play(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "video/*");
        intent.setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_SOURCE, 2);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aVideoThatCannotPlayIsOfferedToAnotherApp() throws Exception {
        File clip = download("broken.mp4");
        // addException makes opening the file fail with an IOException, which should bring up the
        // single-button error dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip.getPath()), new IOException("bad file"));
        play(clip.getPath());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_singlebtn).performClick();
        // The chooser is started from the application context, not the activity, and wraps the
        // real view intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A local file is handed over as a content URI whose path ends with the file's path.
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith(clip.getPath()));
    }

    @Test
    public void aStreamThatCannotPlayIsOfferedToAnotherApp() throws Exception {
        String stream = "http://stream.example/live.mp4";
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("no stream"));
        play(stream);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_singlebtn).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A stream URL is handed over unchanged.
        assertEquals(Uri.parse(stream), view.getData());
    }

    @Test
    public void lockStopsGesturesAndTimesIgnoreTheZone() throws Exception {
        // The old default zone is saved and restored in finally. A UTC+5:30 zone would shift any
        // position formatted as clock time, so "00:30" proves the time is zone-free.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            File clip = download("clip.mp4");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            VideoPlayerActivity activity = play(clip.getPath());
            SeekBar bar = findSeekBar(activity.findViewById(R.id.mp_media_controller_bar));
            bar.setProgress(50);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            // 50% of 60 s is 30 s, so some TextView in the info view must read "00:30".
            assertTrue(texts(activity.findViewById(R.id.mp_info_dialog)).contains("00:30"));

            // After the lock is clicked, the volume swipe that works in the first test must leave
            // the volume at 1.
            activity.findViewById(R.id.mp_lock).performClick();
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            swipe(activity.findViewById(R.id.mp_video_holder), width * 9 / 10f, height * 3 / 4f, width * 9 / 10f, height / 4f);
            assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void shareFromThePlayerGoesToTheChosenApp() throws Exception {
        File clip = download("clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ComponentName other = new ComponentName("org.example.share", "org.example.share.Send");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(other, filter);

        VideoPlayerActivity activity = play(clip.getPath());
        ((ViewGroup) activity.findViewById(R.id.mp_status_bar)).getChildAt(4).performClick(); // share
        ViewGroup menu = activity.findViewById(R.id.mp_menu);
        // The share menu's app list is taken to be the menu's last child.
        ListView apps = (ListView) menu.getChildAt(menu.getChildCount() - 1);
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(other, sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith(clip.getPath()));
        // The read-grant flag lets the chosen app open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Concatenates the text of every TextView under the view depth-first, each followed by "|".
     * Two TextViews reading "00:30" and "01:00" give "00:30|01:00|", and views that are neither
     * text nor group add nothing.
     */
    static String texts(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Returns the first SeekBar found depth-first, or null when the tree has none.
     */
    static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar bar = findSeekBar(group.getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }
}
