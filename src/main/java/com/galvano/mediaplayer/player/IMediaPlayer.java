package com.galvano.mediaplayer.player;

/**
 * The player events the video view reports (ijkplayer's listener set).
 */
public interface IMediaPlayer {
    /** Buffering started (what of OnInfoListener), as android.media.MediaPlayer numbers it. */
    int MEDIA_INFO_BUFFERING_START = 701;
    /** Buffering ended. */
    int MEDIA_INFO_BUFFERING_END = 702;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
