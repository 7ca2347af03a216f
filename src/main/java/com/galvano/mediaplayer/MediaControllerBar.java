/*
 * Builds a horizontal bottom bar in code out of text buttons, two time labels and a seek bar, and
 * passes touches on to a MediaControlInterface that the owner sets. Play and rotate taps and
 * seek-bar drags go out through that interface. The owner pushes state back in with setPlayState,
 * setProgressBar and setPlayProgressTime. Seek-bar values run from 0 to 100, so seekTo receives a
 * bar position rather than milliseconds. isTracking is true while a drag is under way, so the
 * owner can tell when one is happening.
 */
package com.galvano.mediaplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;

import java.util.Locale;

/**
 * The player's bottom bar: play/pause, the elapsed time, a 0..100 seek bar, the duration and the
 * orientation switch. Dragging the bar previews the time; releasing it seeks.
 */
public class MediaControllerBar extends LinearLayout {

    /**
     * Callbacks the bar makes. seekTo gets the bar position from 0 to 100, and fromUser is true
     * only for the final seek made when a drag ends.
     */
    public interface MediaControlInterface {
        void play();

        void pause();

        void seekTo(int progress, boolean fromUser);

        boolean isPlaying();

        void toggleOrientation();
    }

    private MediaControlInterface controlInterface;
    private final TextView playButton;
    private final TextView currentTimeText;
    private final SeekBar seekBar;
    private final TextView durationText;
    private final TextView orientationButton;
    /**
     * Set true when a touch drag starts and false when it stops; read through isTracking.
     */
    private boolean tracking = false;

    public MediaControllerBar(Context context) {
        this(context, null);
    }

    public MediaControllerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        // Converts 12dp to pixels; at density 2.0 this gives 24 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);

        playButton = newText(context, pad);
        playButton.setText(R.string.iconfont_play);
        addView(playButton);
        currentTimeText = newText(context, pad);
        addView(currentTimeText);
        seekBar = new SeekBar(context);
        seekBar.setMax(100);
        // A width of 0 with weight 1 makes the seek bar take all the width the text views leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        durationText = newText(context, pad);
        addView(durationText);
        orientationButton = newText(context, pad);
        orientationButton.setText(R.string.mp_rotate);
        addView(orientationButton);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until an interface is set.
                if (controlInterface == null) {
                    return;
                }
                // The choice follows the player's own isPlaying, not the button's label; the label
                // changes only when the owner calls setPlayState.
                if (controlInterface.isPlaying()) {
                    controlInterface.pause();
                } else {
                    controlInterface.play();
                }
            }
        });
        orientationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlInterface != null) {
                    controlInterface.toggleOrientation();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // setProgressBar's own updates also reach this listener, but with fromUser false,
                // so they are dropped; user drags are passed on with fromUser false as a preview.
                if (fromUser && controlInterface != null) {
                    controlInterface.seekTo(progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Cleared before the final seek, so the owner already sees the drag as over when
                // seekTo(progress, true) arrives.
                tracking = false;
                if (controlInterface != null) {
                    controlInterface.seekTo(bar.getProgress(), true);
                }
            }
        });
    }

    private static TextView newText(Context context, int pad) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public void setMediaControlInterface(MediaControlInterface controlInterface) {
        this.controlInterface = controlInterface;
    }

    public void setPlayState(boolean playing) {
        playButton.setText(playing ? R.string.iconfont_pause : R.string.iconfont_play);
    }

    /**
     * True while the user drags the seek bar.
     */
    public boolean isTracking() {
        return tracking;
    }

    /**
     * Both values are on the bar's 0..100 scale.
     */
    public void setProgressBar(int progress, int secondaryProgress) {
        seekBar.setProgress(progress);
        seekBar.setSecondaryProgress(secondaryProgress);
    }

    public void setPlayProgressTime(int currentMs, int durationMs) {
        currentTimeText.setText(formatTime(currentMs));
        durationText.setText(formatTime(durationMs));
    }

    /**
     * The bar shows the end: full progress, the whole duration, and the play button.
     */
    public void onPlaybackCompleted(int durationMs) {
        // A secondary progress of 0 clears the buffered band.
        setProgressBar(100, 0);
        setPlayProgressTime(durationMs, durationMs);
        setPlayState(false);
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time shows as 0:00.
     */
    private static String formatTime(int ms) {
        // Worked example: 3725000 ms gives 3725 s, that is 1 h, 2 min and 5 s, shown as "1:02:05";
        // 65000 ms shows as "1:05". Locale.US keeps the digits ASCII whatever the device language.
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
