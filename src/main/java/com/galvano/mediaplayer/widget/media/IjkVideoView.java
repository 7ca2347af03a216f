/*
 * Wraps one android.media.MediaPlayer at a time behind an ijkplayer-style API and tracks both a
 * current state and a target state. setVideoPath stores the source and opens a fresh player, which
 * prepares asynchronously. preparedListener then applies a pending seek and starts playback if
 * start was called in the meantime. The SurfaceView callback and openVideo both attach the
 * display, whichever runs second, so the order of surface creation and opening does not matter.
 * MediaPlayer callbacks update the state fields and are passed on to the owner's IMediaPlayer
 * listeners with this view as the player argument. release frees the player and audio focus, and
 * it also runs when the view is detached.
 */
package com.galvano.mediaplayer.widget.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.galvano.mediaplayer.player.IMediaPlayer;
import com.galvano.mediaplayer.player.MediaInfo;
import com.galvano.mediaplayer.player.misc.IMediaFormat;
import com.galvano.mediaplayer.player.misc.ITrackInfo;
import com.galvano.mediaplayer.player.misc.IjkMediaFormat;

import java.io.IOException;

/**
 * Video view on android.media.MediaPlayer with ijkplayer's IjkVideoView calls. The player is
 * opened as soon as a path is set and prepared asynchronously; the picture goes to a SurfaceView
 * once its surface exists. start and seekTo before the player is prepared are remembered and
 * applied when it is.
 */
public class IjkVideoView extends FrameLayout implements IMediaPlayer {
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private String dataSource;
    private MediaPlayer mediaPlayer;
    /**
     * currentState is the state the player is in; targetState is what callers last asked for, so a
     * start made before preparation takes effect in onPrepared.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * Seek position held while the player cannot seek yet. 0 means no pending seek, so a pending
     * seek to 0 is never replayed.
     */
    private int seekWhenPrepared = 0;
    /**
     * Target of a seek the player has not finished, -1 when none. ijkplayer reports it as the
     * position meanwhile; android.media.MediaPlayer keeps the old position until the seek ends.
     */
    private int seekingTo = -1;
    /**
     * Last percentage from the buffering listener; reset to 0 on each open.
     */
    private int bufferPercentage = 0;
    private SurfaceHolder surfaceHolder;
    private final SurfaceView surfaceView;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(surfaceCallback);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept so that a player opened later can be attached in openVideo.
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player is detached from a surface that is going away.
            surfaceHolder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    public void setVideoPath(String path) {
        dataSource = path;
        // A new path drops any seek left over from the previous one.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public String getDataSource() {
        return dataSource;
    }

    private void openVideo() {
        if (dataSource == null) {
            return;
        }
        // Frees any earlier player first, so only one exists at a time.
        release();
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // With a null listener, focus changes caused by other apps are not reported to this
            // view.
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            // Buffer and pending-seek state belong to one player, so they restart with each new
            // one.
            bufferPercentage = 0;
            seekingTo = -1;
            if (dataSource.startsWith("/")) {
                mediaPlayer.setDataSource(dataSource);
            } else {
                mediaPlayer.setDataSource(getContext(), Uri.parse(dataSource));
            }
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; preparedListener runs when the player is ready, and until then
            // isInPlaybackState is false.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Both states become ERROR, so a later start does not try to reopen the source.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Posted, so a listener set right after setVideoPath still hears of the failure.
            post(new Runnable() {
                @Override
                public void run() {
                    // Goes through errorListener, so the owner's listener receives this view with
                    // what set to MEDIA_ERROR_UNKNOWN and extra 0.
                    errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    /**
     * Stops and frees the player; the view can be given a path again afterwards.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            // targetState is left unchanged, and currentState is IDLE, so a later start can reopen
            // the path through openVideo.
            currentState = STATE_IDLE;
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(null);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window frees the player; a later start reopens the same path.
        release();
    }

    private boolean isInPlaybackState() {
        // True only from PREPARED through PLAYING, PAUSED and COMPLETED; calls such as getDuration
        // and seekTo reach the player only then.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        } else if (mediaPlayer == null && dataSource != null && currentState != STATE_ERROR) {
            openVideo();
        }
        // Set even when the player is not ready yet, so onPrepared knows to start it.
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // Only a playing player is paused, but targetState still becomes PAUSED, which cancels a
        // pending start.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        // Returns -1 until the player is prepared.
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        // Example: after seekTo(30000) this returns 30000 until onSeekComplete, even while the
        // player still reports 12000.
        if (isInPlaybackState() && seekingTo >= 0) {
            return seekingTo;
        }
        // Before preparation, the pending seek target is reported as the position.
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : seekWhenPrepared;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekingTo = msec;
            // A direct seek clears any pending one.
            seekWhenPrepared = 0;
        } else {
            // Kept until onPrepared replays it; a later call overwrites an earlier one.
            seekWhenPrepared = msec;
        }
    }

    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    public ITrackInfo[] getTrackInfo() {
        if (!isInPlaybackState()) {
            return null;
        }
        MediaPlayer.TrackInfo[] tracks;
        try {
            // getTrackInfo can throw in some player states; no tracks are reported then.
            tracks = mediaPlayer.getTrackInfo();
        } catch (RuntimeException e) {
            return null;
        }
        if (tracks == null) {
            return null;
        }
        ITrackInfo[] result = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            // A final copy, so each anonymous wrapper reads its own track.
            final MediaPlayer.TrackInfo track = tracks[i];
            result[i] = new ITrackInfo() {
                @Override
                public int getTrackType() {
                    return track.getTrackType();
                }

                @Override
                public IMediaFormat getFormat() {
                    // Builds a new format wrapper on every call.
                    return new IjkMediaFormat(track.getFormat());
                }
            };
        }
        return result;
    }

    /**
     * The duration in microseconds and the container's mime type; null before the player is
     * prepared.
     */
    public MediaInfo getMediaInfo() {
        if (!isInPlaybackState()) {
            return null;
        }
        MediaInfo info = new MediaInfo();
        info.mMeta = new Bundle();
        // Converts milliseconds to microseconds in a long, then caps the value at the int range.
        // For example, 120000 ms gives 120000000 µs, while anything over about 35.8 minutes
        // (2147483647 µs) is capped; an unknown duration of -1 becomes -1000.
        long durationUs = mediaPlayer.getDuration() * 1000L;
        info.mMeta.putInt("duration_us", (int) Math.min(durationUs, Integer.MAX_VALUE));
        String format = null;
        // A separate retriever opens the same source again only to read the container's mime type.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (dataSource.startsWith("/")) {
                retriever.setDataSource(dataSource);
            } else {
                retriever.setDataSource(getContext(), Uri.parse(dataSource));
            }
            // Null when the file has no such entry or the read fails.
            format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (RuntimeException e) {
            format = null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
        info.mMeta.putString("format", format);
        return info;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The state is set before the owner's callback, so the owner can already ask for
            // duration and tracks inside it.
            currentState = STATE_PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(IjkVideoView.this);
            }
            // The pending seek is replayed after the owner hears of preparation; seekTo now
            // reaches the player and clears the pending value.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            // targetState is PLAYING here when start was called while the player was preparing.
            if (targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            // The target also moves to COMPLETED, so no earlier start request is kept.
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkVideoView.this);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(IjkVideoView.this, what, extra);
            }
            // Returning true tells MediaPlayer the error is handled, so it does not also call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returns false when no listener is set.
            return onInfoListener != null && onInfoListener.onInfo(IjkVideoView.this, what, extra);
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Ends the period in which getCurrentPosition reports the seek target.
            seekingTo = -1;
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Percentage of the stream buffered, as MediaPlayer reports it.
            bufferPercentage = percent;
        }
    };
}
