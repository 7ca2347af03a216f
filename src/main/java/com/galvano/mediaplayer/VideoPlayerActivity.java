/*
 * Shows a MediaVideoPlayer view full screen with no title bar and wires up its callbacks. Back
 * finishes the activity, and the orientation toggle flips between portrait and landscape. The
 * source code from the intent is handed to the player first, then the intent's data string as the
 * path. When the activity pauses during playback, the player is paused; on a configuration change
 * the player measures the screen again and refreshes its info margin and controls.
 */
package com.galvano.mediaplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.privacy.fast.xpdownloader.R;

/**
 * Full-screen player for one video: the intent's data is the path or uri, EXTRA_VIDEO_SOURCE
 * says where it was opened from (1 album list, 2 single video, 3 notification, 4 toast).
 */
public class VideoPlayerActivity extends Activity {
    public static final String EXTRA_VIDEO_SOURCE = "EXTRA_VIDEO_SOURCE";

    private MediaVideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        player = (MediaVideoPlayer) findViewById(R.id.video_player);
        player.setActivity(this);
        player.setMediaPlayerInterface(new MediaVideoPlayer.MediaPlayerInterface() {
            @Override
            public void onBack() {
                finish();
            }

            @Override
            public void onToggleOrientation() {
                // Flips from what the screen shows now, so the first toggle from portrait asks for
                // landscape.
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
        // Gives -1 when the intent carries no source.
        player.setVideoSource(getIntent().getIntExtra(EXTRA_VIDEO_SOURCE, -1));
        player.setVideoPath(getIntent().getDataString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video is paused; a video already paused is left as it is.
        if (player.isPlaying()) {
            player.pausePlayback(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        player.measureScreen();
        player.adjustInfoMargin();
        player.refreshControls();
    }
}
