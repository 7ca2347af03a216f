/*
 * Builds a full-screen video player view that plays a path, shows timed top and bottom bars, and
 * turns swipes into seek, volume and brightness changes. A single Handler drives repeating
 * progress and clock refreshes and the delayed hiding of controls, info text and the first-run
 * hint. Shared flags (playing, locked, controlsHidden, prepared) decide which overlays the show
 * and hide helpers may reveal. Player callbacks (prepared, info, error, completion) and the
 * gesture and touch listeners all funnel into those helpers. The host must call setActivity and
 * setVideoPath, and can optionally set a MediaPlayerInterface, to get playback, stats reporting
 * and the open or share menu working.
 */
package com.galvano.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.FileNameUtils;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.mediaplayer.player.IMediaPlayer;
import com.galvano.mediaplayer.player.MediaInfo;
import com.galvano.mediaplayer.player.misc.IMediaFormat;
import com.galvano.mediaplayer.player.misc.ITrackInfo;
import com.galvano.mediaplayer.player.misc.IjkMediaFormat;
import com.galvano.mediaplayer.widget.media.IjkVideoView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * Custom FrameLayout that inflates its own layout and owns every overlay drawn above the video
 * surface.
 */
public class MediaVideoPlayer extends FrameLayout {
    /**
     * Swipe kind chosen once per touch gesture; it stays None until a move passes the 50 px
     * threshold, then stays fixed until the finger lifts.
     */
    static enum GestureMode {
        None, ChangeVolume, ChangeBrightness, SeekProgress
    }

    /**
     * Host callbacks for the back button in the status bar and the orientation button in the
     * controller bar; both are skipped when no interface is set.
     */
    public static interface MediaPlayerInterface {
        void onBack();

        void onToggleOrientation();
    }

    /**
     * Needed for stats reports, brightness changes, starting other apps and filtering own packages
     * out of the open menu; the view does not set it itself.
     */
    private Activity activity;

    // UI components
    private MediaStatusBar statusBar;
    private FrameLayout videoHolder;
    private IjkVideoView videoView;
    private IconFontTextView lockButton;
    private IconFontTextView playButton;
    private MediaInfoDialog infoDialog;
    private ImageView overlayImage;
    private MediaControllerBar controllerBar;
    private MediaPopupMenu popupMenu;
    private ProgressBar loadingPanel;
    private MediaPlayerInterface playerInterface;

    // variables
    private String videoPath;
    /**
     * Fed by touchListener; turns raw touches into single-tap, down and scroll callbacks.
     */
    private GestureDetectorCompat gestureDetector;
    private int screenWidth;
    private int screenHeight;
    /**
     * Snapshots taken in beginGesture at touch down; swipe math adds the total distance from the
     * down point to these, not to the latest value.
     */
    private int initialVolume;
    private float initialBrightness;
    private int initialPosition;
    /**
     * Private copy of the down event from MotionEvent.obtain, so it stays valid after the
     * framework reuses the original; endGesture recycles it.
     */
    private MotionEvent touchDownEvent;
    /**
     * Loop flags for the Handler: a message that is already being handled only re-posts itself
     * while its flag is still true.
     */
    private boolean progressUpdating = false;
    private boolean clockUpdating = false;
    /**
     * When true, every showControls and several user actions queue a hide after
     * DELAY_HIDE_CONTROLS (5 s).
     */
    private boolean autoHideControllers = true;
    /**
     * Tracks whether the controls were last shown or hidden; toggleControls flips on it and the
     * Handler skips refreshes while it is true.
     */
    private boolean controlsHidden = false;
    /**
     * While locked, a tap shows only the lock button, and seek, volume and brightness swipes
     * return early.
     */
    private boolean locked = false;
    /**
     * Set by startPlayback and cleared by pause and completion; the controls read this rather than
     * asking the video view.
     */
    private boolean playing = false;
    /**
     * Becomes true on the first onPrepared; until then startPlayback shows the loading spinner.
     */
    private boolean prepared = false;
    /**
     * Passed unchanged to every stats report; it stays -1 until setVideoSource is called.
     */
    private int videoSource = -1;
    private GestureMode gestureMode = GestureMode.None;

    /**
     * All three constructors inflate the same layout, so the view works from code and from XML.
     */
    public MediaVideoPlayer(Context context) {
        super(context);
        initViews(context);
    }

    public MediaVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MediaVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Runs from the constructors after field initializers, which is why the listener fields used
     * below are already non-null here.
     */
    private void initViews(Context context) {
        View.inflate(context, R.layout.mp_media_player, this);
        statusBar = (MediaStatusBar) findViewById(R.id.mp_status_bar);
        videoHolder = (FrameLayout) findViewById(R.id.mp_video_holder);
        videoView = (IjkVideoView) findViewById(R.id.mp_video_view);
        lockButton = (IconFontTextView) findViewById(R.id.mp_lock);
        playButton = (IconFontTextView) findViewById(R.id.mp_play_button);
        infoDialog = (MediaInfoDialog) findViewById(R.id.mp_info_dialog);
        overlayImage = (ImageView) findViewById(R.id.player_overlay);
        controllerBar = (MediaControllerBar) findViewById(R.id.mp_media_controller_bar);
        popupMenu = (MediaPopupMenu) findViewById(R.id.mp_menu);
        loadingPanel = (ProgressBar) findViewById(R.id.mp_loading_panel);

        // set listeners
        lockButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        controllerBar.setMediaControlInterface(controlListener);
        statusBar.setMediaStatusBarInterface(statusBarListener);

        // Hides the system status bar while this view is shown.
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // touch handling
        videoHolder.setOnTouchListener(touchListener);
        // The touch listener feeds this detector; the double-tap listener is added only so single
        // taps are confirmed before toggling the controls.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap shows or hides the controls (and closes the menu) and
                // reports a stats event.
                toggleControls();
                PlaybackStats.report(MediaVideoPlayer.this.activity, 14, 0, videoPath, videoSource);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        // hide components
        controllerBar.setVisibility(View.INVISIBLE);
        // Every overlay starts invisible; the first showControls, from startPlayback or the hint
        // overlay, reveals them.
        statusBar.setVisibility(View.INVISIBLE);
        lockButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        infoDialog.setVisibility(View.INVISIBLE);
        overlayImage.setVisibility(View.INVISIBLE);
        popupMenu.setVisibility(View.INVISIBLE);
        loadingPanel.setVisibility(View.INVISIBLE);

        // Caches the display size used to scale swipe distances.
        measureScreen();
    }

    private boolean hasVideoPath() {
        return !TextUtils.isEmpty(videoPath);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Sends the first tick at once; the Handler then re-posts itself every DELAY_UPDATE_PROGRESS
     * ms until the flag is cleared.
     */
    private void startProgressUpdates() {
        progressUpdating = true;
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    /**
     * Clears the flag and drops the queued tick, so the loop stops even if a tick is handled
     * later.
     */
    private void stopProgressUpdates() {
        progressUpdating = false;
        handler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    private void startClockUpdates() {
        clockUpdating = true;
        handler.sendEmptyMessage(MSG_UPDATE_CLOCK);
    }

    private void stopClockUpdates() {
        clockUpdating = false;
        handler.removeMessages(MSG_UPDATE_CLOCK);
    }

    /**
     * Removing first means repeated calls push the deadline out instead of stacking several hide
     * messages.
     */
    public void scheduleAutoHide() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, DELAY_HIDE_CONTROLS);
    }

    public void cancelAutoHide() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
    }

    private void updatePlayState() {
        controllerBar.setPlayState(isPlaying());
    }

    private boolean isLocalPath(String path) {
        return path != null && (path.startsWith("/") ||
                (path.startsWith("file://") &&
                        !path.startsWith("file:///android_asset/") &&
                        !path.startsWith("file:///android_res/")));
    }

    private File toLocalFile(String path) {
        return path.startsWith("file://") ? new File(Uri.parse(path).getPath()) : new File(path);
    }

    /**
     * Skipped while the user drags the seek bar, so the periodic refresh does not move the thumb
     * under the finger.
     */
    private void updateProgressBar() {
        if (controllerBar.isTracking()) {
            return;
        }
        int duration = videoView.getDuration();
        int curTime = videoView.getCurrentPosition();
        int secondProgress = videoView.getBufferPercentage();
        int progress = 0;
        // Percent of the duration played, with 0 when the duration is unknown; at 50000 ms of
        // 200000 ms this gives 25.
        if (duration > 0) {
            progress = curTime * 100 / duration;
        }
        // A local file has no buffering to show, so its secondary progress is forced to 0.
        if (isLocalPath(videoPath)) {
            secondProgress = 0;
        }
        controllerBar.setProgressBar(progress, secondProgress);
    }

    private void updateTimeText() {
        controllerBar.setPlayProgressTime(videoView.getCurrentPosition(), videoView.getDuration());
    }

    /**
     * The title is the last URI path segment, so ".../movies/clip.mp4" shows as "clip.mp4"; the
     * clock always gets the current wall time.
     */
    private void updateTitleAndClock() {
        if (hasVideoPath()) {
            Uri uri = Uri.parse(videoPath);
            String name = uri.getLastPathSegment();
            statusBar.setMediaTitle(name);
        }
        statusBar.setCurrTime(System.currentTimeMillis());
    }

    /**
     * Title and clock are refreshed even when the bar is already visible; only the slide-in
     * animation is skipped in that case.
     */
    private void showTopBar() {
        updateTitleAndClock();
        if (statusBar.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_enter_from_top);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Passes the end of the animation on to the view's own hook before making the bar
                // visible for good.
                MediaVideoPlayer.super.onAnimationEnd();
                statusBar.setVisibility(View.VISIBLE);
            }
        });
        // Clears any running enter or exit animation first, so a fast show after a hide does not
        // leave two animations competing.
        statusBar.clearAnimation();
        statusBar.startAnimation(animation);
    }

    private void hideTopBar() {
        if (statusBar.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_exit_from_top);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MediaVideoPlayer.super.onAnimationEnd();
                statusBar.setVisibility(View.INVISIBLE);
            }
        });
        statusBar.clearAnimation();
        statusBar.startAnimation(animation);
    }

    /**
     * The play state, progress and time text are refreshed every time; that is how refreshControls
     * repaints a bar that is already open.
     */
    private void showBottomBar() {
        updatePlayState();
        updateProgressBar();
        updateTimeText();

        if (controllerBar.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_enter_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MediaVideoPlayer.super.onAnimationEnd();
                controllerBar.setVisibility(View.VISIBLE);
            }
        });
        controllerBar.clearAnimation();
        controllerBar.startAnimation(animation);
    }

    /**
     * Does nothing if the bar is not visible; its visibility switches to INVISIBLE only when the
     * exit animation ends.
     */
    private void hideBottomBar() {
        if (controllerBar.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_exit_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MediaVideoPlayer.super.onAnimationEnd();
                controllerBar.setVisibility(View.INVISIBLE);
            }
        });
        controllerBar.clearAnimation();
        controllerBar.startAnimation(animation);
    }

    private void refreshLockButton() {
        updateLockIcon();
    }

    private void hideLockButton() {
        lockButton.setVisibility(INVISIBLE);
    }

    /**
     * Shows the lock button with the icon for the current lock state; locking and unlocking both
     * end up here.
     */
    private void updateLockIcon() {
        if (locked) {
            lockButton.setText(R.string.iconfont_lock_screen);
        } else {
            lockButton.setText(R.string.iconfont_unlock_screen);
        }
        lockButton.setVisibility(VISIBLE);
    }

    /**
     * Locked mode shows only the lock button, so a tap on a locked screen cannot reach play or
     * seek controls.
     */
    private void showControls() {
        controlsHidden = false;
        if (locked) {
            lockButton.setVisibility(VISIBLE);
        } else {
            showBottomBar();
            showTopBar();
            refreshLockButton();
            // The play button is offered only once a path is set; showPlayButton itself then
            // refuses while playing, loading or showing info.
            if (hasVideoPath()) {
                showPlayButton();
            }
            startClockUpdates();
            // Progress ticks run only during playback; when paused, the bar keeps the values drawn
            // by showBottomBar.
            if (isPlaying()) {
                startProgressUpdates();
                hidePlayButton();
            }
        }
        // Schedules the hide even in locked mode, so the lone lock button also fades away.
        if (autoHideControllers) {
            scheduleAutoHide();
        }
    }

    /**
     * Re-runs the show steps only for parts that are on screen, refreshing their content without
     * animating hidden parts in.
     */
    public void refreshControls() {
        if (controllerBar.getVisibility() == View.VISIBLE) {
            showBottomBar();
        }

        if (statusBar.getVisibility() == View.VISIBLE) {
            showTopBar();
        }

        if (playButton.getVisibility() == View.VISIBLE) {
            showPlayButton();
        }

        if (lockButton.getVisibility() == View.VISIBLE) {
            updateLockIcon();
        }
    }

    /**
     * Stops the progress and clock loops and any pending hide, so no Handler work runs while
     * nothing is visible.
     */
    private void hideControls() {
        hideBottomBar();
        hideTopBar();
        hideLockButton();
        // A paused video keeps its play button, so the user can resume even with the bars hidden.
        if (hasVideoPath() && isPlaying()) {
            hidePlayButton();
        }
        hideInfo();
        controlsHidden = true;
        stopProgressUpdates();
        stopClockUpdates();
        cancelAutoHide();
    }

    /**
     * The list comes from the same intent that an item click later starts, so each entry can
     * handle that intent.
     */
    private void showMenu(final boolean share) {
        popupMenu.setMenuTitle(getResources()
                .getString(share ? R.string.mp_share_with : R.string.mp_open_with));
        popupMenu.setMenuList(queryOpenApps(videoPath, share));
        popupMenu.setMediaMenuInterface(new MediaPopupMenu.MediaMenuInterface() {
            @Override
            public void onItemClick(ResolveInfo info) {
                PlaybackStats.report(activity, share ? 21 : 22, 0,
                        videoPath, videoSource);
                Intent intent = createOpenIntent(videoPath, share);
                // Pins the intent to the chosen activity, so no system chooser appears.
                intent.setComponent(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name));
                activity.startActivity(intent);
                hideMenu();
                if (autoHideControllers) {
                    scheduleAutoHide();
                }
            }
        });
        popupMenu.setVisibility(VISIBLE);
    }

    /**
     * Also resets the status bar icons, which toggleControls relies on when a tap closes an open
     * menu.
     */
    private void hideMenu() {
        popupMenu.setVisibility(INVISIBLE);
        statusBar.resetIcons();
    }

    /**
     * The spinner takes priority: the play button and info text are hidden here, and showInfo and
     * showPlayButton refuse while it is visible.
     */
    private void showLoading() {
        hidePlayButton();
        hideInfo();
        loadingPanel.setVisibility(VISIBLE);
    }

    private void hideLoading() {
        loadingPanel.setVisibility(INVISIBLE);
    }

    /**
     * Restarts the 3 s timer, so a continuous swipe keeps its info text up until 3 s after the
     * last update.
     */
    private void scheduleInfoHide() {
        handler.removeMessages(MSG_HIDE_INFO);
        handler.sendEmptyMessageDelayed(MSG_HIDE_INFO, DELAY_HIDE_INFO);
    }

    /**
     * Re-reads the top margin from the dimension resource and applies it to the info dialog's
     * current layout params.
     */
    public void adjustInfoMargin() {
        MarginLayoutParams params = (MarginLayoutParams) infoDialog.getLayoutParams();
        Context context = getContext();
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.mp_info_dialog_margin_top);
        infoDialog.setLayoutParams(params);
    }

    /**
     * Refused while loading; otherwise it hides the play button so the two never overlap in the
     * centre.
     */
    private void showInfo(int iconFontResId, String infoText) {
        if (loadingPanel.getVisibility() == VISIBLE) {
            return;
        }
        hidePlayButton();
        infoDialog.setVisibility(VISIBLE);
        infoDialog.setInfoType(iconFontResId);
        infoDialog.setInfoText(infoText);
    }

    private void hideInfo() {
        infoDialog.setVisibility(INVISIBLE);
    }

    /**
     * Shows nothing while playing, loading or showing info; so the icon set is always the play
     * glyph when the button does appear.
     */
    private void showPlayButton() {
        if (infoDialog.getVisibility() == VISIBLE
                || loadingPanel.getVisibility() == VISIBLE) {
            return;
        }
        if (isPlaying()) {
            return;
        }
        playButton.setText(isPlaying() ? R.string.iconfont_pause : R.string.iconfont_play);
        playButton.setVisibility(VISIBLE);
    }

    private void hidePlayButton() {
        playButton.setVisibility(INVISIBLE);
    }

    /**
     * Any tap closes the menu before flipping the controls between shown and hidden.
     */
    private void toggleControls() {
        hideMenu();
        if (controlsHidden) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Only a seek swipe acts on release: the x distance from the stored down event is applied as a
     * real seek; volume and brightness were already set while moving.
     */
    private void endGesture(MotionEvent event) {
        if (touchDownEvent != null) {
            float x = event.getX() - touchDownEvent.getX();
            if (gestureMode == GestureMode.SeekProgress) {
                seekBy((int) x, true);
            }
            // Returns the copied event to the pool and clears it, so a later up event without a
            // new down skips this block.
            touchDownEvent.recycle();
            touchDownEvent = null;
        }
        gestureMode = GestureMode.None;
    }

    private int getScreenWidth() {
        return screenWidth;
    }

    private int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Snapshots volume, brightness and position once per touch, so each later move computes from
     * the same base.
     */
    private void beginGesture(MotionEvent event) {
        Context context = getContext();
        initialVolume = SystemSettings.getVolume(context);
        // Brightness needs the Activity when one is set, and falls back to the view context
        // otherwise.
        initialBrightness = SystemSettings.getBrightness(activity != null ? activity : context);
        initialPosition = videoView.getCurrentPosition();
        touchDownEvent = MotionEvent.obtain(event);
    }

    /**
     * Half the screen height maps to the full volume range. With a 1920 px screen (half 960), max
     * 15, start 5 and a 480 px upward swipe, 480*15/960 = 7 (integer division), giving 12; the
     * result is clamped to 0..max.
     */
    private int calcVolume(int distY) {
        Context context = getContext();
        int volMax = SystemSettings.getMaxVolume(context);
        int volCurrent = initialVolume + distY * volMax / (getScreenHeight() / 2);
        if (volCurrent < 0) {
            volCurrent = 0;
        }
        if (volCurrent > volMax) {
            volCurrent = volMax;
        }
        return volCurrent;
    }

    /**
     * Half the screen height spans the full 0..1 range: start 0.5 plus 480/960 gives 1.0. Values
     * at or below 0 are raised to 0.004, and values above 1 are capped at 1.
     */
    private float calcBrightness(int distY) {
        float currentBrightness = initialBrightness + distY / (float) (getScreenHeight() / 2);
        if (currentBrightness <= 0f) {
            currentBrightness = 0.004f;
        }
        if (currentBrightness > 1f) {
            currentBrightness = 1f;
        }
        return currentBrightness;
    }

    /**
     * Two-thirds of the screen width spans the whole duration. On a 1080 px screen (720 px), a 360
     * px swipe on a 600000 ms video adds 300000 ms; the result is clamped to 0..duration.
     */
    private int calcSeekPosition(int distX) {
        int position = initialPosition +
                (int) (distX / (2f * getScreenWidth() / 3f) * videoView.getDuration());
        if (position < 0) {
            position = 0;
        }
        if (position > videoView.getDuration()) {
            position = videoView.getDuration();
        }
        return position;
    }

    /**
     * The percent shown is relative to the maximum volume: level 12 of 15 shows "80%", and level 0
     * switches to the mute icon.
     */
    private void adjustVolume(int distY) {
        if (locked) {
            return;
        }
        int vol = calcVolume(distY);
        Context context = getContext();
        SystemSettings.setVolume(context, vol);
        showInfo(vol > 0 ? R.string.iconfont_volume_max : R.string.iconfont_volume_mute,
                Integer.toString(vol * 100 / SystemSettings.getMaxVolume(context)) + "%");
        scheduleInfoHide();
    }

    /**
     * Shows the level as a whole percent, so 0.75 shows as "75%"; the 0.004 floor shows as "0%".
     */
    private void adjustBrightness(int distY) {
        if (locked) {
            return;
        }
        Context context = getContext();
        float currentBrightness = calcBrightness(distY);
        SystemSettings.setBrightness(activity != null ? activity : context, currentBrightness);
        showInfo(R.string.iconfont_brightness,
                Integer.toString((int) (currentBrightness * 100)) + "%");
        scheduleInfoHide();
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTime(long when) {
        // This formats a position in milliseconds as minutes and seconds, so 95000 ms becomes
        // 01:35. Positions of an hour or more also show hours.
        DateFormat formatter = new SimpleDateFormat(
                when >= DateUtils.HOUR_IN_MILLIS ? "HH:mm:ss" : "mm:ss");
        // A position is a length of time, so it is formatted in UTC, free of the zone's offset.
        formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(when));
    }

    /**
     * With realSeek false, as during a swipe, only the target time is previewed; the actual seek
     * happens once, when endGesture passes true.
     */
    private void seekBy(int distX, boolean realSeek) {
        if (!hasVideoPath() || locked) {
            return;
        }
        int position = calcSeekPosition(distX);
        if (realSeek) {
            videoView.seekTo(position);
            updateTimeText();
            updateProgressBar();
        }
        int currentPosition = videoView.getCurrentPosition();
        // The direction icon compares the target with the player's current position.
        showInfo(position > currentPosition ? R.string.iconfont_fast_forward :
                R.string.iconfont_fast_reverse, formatTime(position));
        scheduleInfoHide();
    }

    /**
     * The stats event is reported before the flag flips, so it reflects the state being left.
     */
    private void toggleLock() {
        PlaybackStats.report(activity, locked ? 5 : 4, 0, videoPath, videoSource);
        locked = !locked;
        updateLockIcon();
        // Locking hides everything, including the lock button; the info text below still confirms
        // the new state for 3 s.
        if (locked) {
            hideControls();
        } else {
            showControls();
        }
        showInfo(locked ? R.string.iconfont_lock_screen : R.string.iconfont_unlock_screen,
                getResources().getString(locked ? R.string.video_player_screen_locked :
                        R.string.video_player_screen_unlocked));
        scheduleInfoHide();
    }

    /**
     * Stops the hint for good after it has been shown 3 times; below that it is turned back on
     * once more than 3 days pass since the last hint or swipe.
     */
    private void updateHintState() {
        if (BrowserSettings.getInstance().getWizardCount() >= 3) {
            BrowserSettings.getInstance().setVideoPlayerNeedWizard(false);
        } else {
            long wizardTime = BrowserSettings.getInstance().getWizardTime();
            if ((System.currentTimeMillis() - wizardTime) > 3 * DateUtils.DAY_IN_MILLIS) {
                BrowserSettings.getInstance().setVideoPlayerNeedWizard(true);
            }
        }
    }

    /**
     * Copies format, duration and per-track codec data into PlaybackStats and sends one report per
     * track; it returns early for player type 1 or when any metadata is missing.
     */
    private void recordMediaInfo() {
        if (BrowserSettings.getInstance().getPlayerType() == 1) {
            return;
        }
        MediaInfo mediaInfo = videoView.getMediaInfo();
        ITrackInfo[] trackInfo = videoView.getTrackInfo();
        String videoPath = videoView.getDataSource();

        if (mediaInfo == null || trackInfo == null || mediaInfo.mMeta == null || videoPath == null) {
            return;
        }

        int durationUs = mediaInfo.mMeta.getInt("duration_us");
        String metaFormat = mediaInfo.mMeta.getString("format");

        // An empty format is stored as "" rather than null.
        PlaybackStats.format = TextUtils.isEmpty(metaFormat) ? "" : metaFormat;
        PlaybackStats.duration = durationUs;

        String fileName = null;
        // Uses the text after the last slash as the file name, and keeps it unchanged when the
        // path has no slash.
        if (videoPath.lastIndexOf("/") < videoPath.length()) {
            fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
        }
        // Long names are cut to their last 49 characters; a 60-character name keeps characters 11
        // to 59.
        if (fileName != null && fileName.length() >= 50) {
            fileName = fileName.substring(fileName.length() - 49, fileName.length());
        }

        // Only tracks whose format is an IjkMediaFormat are read; any other format is skipped.
        for (ITrackInfo ijkTrackInfo : trackInfo) {

            int type = ijkTrackInfo.getTrackType();
            IMediaFormat mediaFormat = ijkTrackInfo.getFormat();
            if (!(mediaFormat instanceof IjkMediaFormat)) {
                continue;
            }

            String codecName = mediaFormat.getString("codec_name");
            int bitrate = mediaFormat.getInteger("bitrate");
            // Track types 1 and 2 are reported as is, and any other type as 3;
            // PlaybackStats.fileType and codec are taken from the first qualifying track only,
            // while fileType is still 0.
            int trackType = 3;
            if (type == 1) {
                trackType = 1;
                if (PlaybackStats.fileType == 0) {
                    PlaybackStats.fileType = 1;
                    PlaybackStats.codec = codecName;
                }
            } else if (type == 2) {
                trackType = 2;
                if (PlaybackStats.fileType == 0) {
                    PlaybackStats.fileType = 2;
                    PlaybackStats.codec = codecName;
                }
            } else if (PlaybackStats.fileType == 0) {
                PlaybackStats.fileType = 3;
                PlaybackStats.codec = codecName;
            }
            // Falls back to the container format name when no file name could be taken from the
            // path.
            VideoFileInfoReporter.report(codecName, bitrate, durationUs, trackType,
                    fileName != null ? fileName : metaFormat);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMediaPlayerInterface(MediaPlayerInterface mediaPlayerInterface) {
        this.playerInterface = mediaPlayerInterface;
    }

    /**
     * Empty paths are ignored; the prepared listener is set before the path, so the prepare
     * callback is caught, and playback then starts from 0 ms.
     */
    public void setVideoPath(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        this.videoPath = videoPath;
        videoView.setOnPreparedListener(preparedListener);
        videoView.setVideoPath(videoPath);
        updateHintState();
        startPlayback(0);
    }

    /**
     * Builds a send or view intent and always goes through the system chooser; local paths become
     * content URIs from this app's file provider, other strings are used as parsed URIs.
     */
    public void shareOrOpenFile(String filePath, boolean share) {
        File file = toLocalFile(filePath);
        Context context = getContext();
        String title = context.getString(
                share ? R.string.share_private_album_file : R.string.more_menu_view_with);
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-Activity context; the other app
        // reads the file through the content uri it is granted.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = isLocalPath(filePath) ? FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file) : Uri.parse(filePath);
        intent.setAction(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Share passes the URI as a stream extra with the MIME type; view sets them as the
        // intent's data and type.
        if (share) {
            String type = FileTypeUtil.getMimeType(file);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            String type = FileTypeUtil.getMimeType(file);
            intent.setDataAndType(uri, type);
        }
        context.startActivity(Intent.createChooser(intent, title));
    }

    private String getMimeType(String path) {
        String ext = FileNameUtils.getExtension(path);
        if (ext != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(ext);
        }
        return "video/*";
    }

    private Intent createOpenIntent(String videoPath, boolean share) {
        File file = toLocalFile(videoPath);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        String type = FileTypeUtil.getMimeType(file);
        if (type.equals("*/*")) {
            type = getMimeType(videoPath);
        }
        // Local paths are handed on as this app's content URIs; anything else is parsed as given.
        Uri uri = isLocalPath(videoPath) ? FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", file) : Uri.parse(videoPath);
        if (share) {
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setDataAndType(uri, type);
        }
        return intent;
    }

    /**
     * Removes entries in place through the iterator, so the list passed in is changed; the
     * Activity must already be set, as its package name is read here.
     */
    private List<ResolveInfo> removeOwnApps(List<ResolveInfo> resolveInfo) {
        ListIterator<ResolveInfo> iterator = resolveInfo.listIterator();
        while (iterator.hasNext()) {
            if (iterator.next().activityInfo.packageName.equals(activity.getPackageName())) {
                iterator.remove();
            }
        }
        return resolveInfo;
    }

    private List<ResolveInfo> queryOpenApps(String videoPath, boolean share) {
        Intent intent = createOpenIntent(videoPath, share);
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        // Asks the package manager for every activity that can take the open or share intent, then
        // drops this app's own ones.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);
        return removeOwnApps(resolveInfo);
    }

    /**
     * Sends the collected media info and an error event, resets the stats, then offers to open the
     * file in another app.
     */
    private void showOpenError() {
        recordMediaInfo();
        PlaybackStats.report(activity, 19, 0, videoPath, videoSource);
        PlaybackStats.reset();
        SmartDialog smartDialog = new SmartDialog(activity != null ? activity : getContext());
        smartDialog.setMessageGravity(Gravity.LEFT);
        smartDialog.showByType(0, getContext().getString(R.string.video_player_open_error), null,
                new String[]{getContext().getString(R.string.video_player_open_with_other)});
        smartDialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onButtonResult(int which, boolean[] isChecked) {
                // Button 0 is the only button, the "open with other" action; it opens the path
                // through the chooser.
                if (which == 0) {
                    shareOrOpenFile(videoPath, false);
                    PlaybackStats.report(activity, 20, 0, videoPath, videoSource);
                }
            }
        });
        smartDialog.safeShow();
    }

    /**
     * A negative playMsec resumes from the current position without seeking; setVideoPath passes
     * 0, while the play controls pass -1.
     */
    public void startPlayback(int playMsec) {
        videoView.setOnCompletionListener(completionListener);
        // On an error the dialog comes first, and the pause then updates the controls and shows
        // the play button.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                showOpenError();
                pausePlayback(false);
                return true;
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                switch (what) {
                    // buffering started
                    case 701:
                        showLoading();
                        break;
                    // buffering ended
                    case 702:
                        hideLoading();
                        // After buffering, the play button returns if the controls are up, or if
                        // unlocked and paused.
                        if (!controlsHidden || (!locked && !isPlaying())) {
                            showPlayButton();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        if (playMsec >= 0) {
            videoView.seekTo(playMsec);
        }
        // The flag is set before start so showControls below treats the video as playing and
        // starts the progress ticks.
        playing = true;
        videoView.start();
        // The spinner is shown only before the first prepare; onPrepared hides it.
        if (!prepared) {
            showLoading();
        }
        // When the hint is due, the overlay replaces the controls: its use is recorded, and the
        // controls appear only after 3 s or a tap on it.
        if (BrowserSettings.getInstance().isVideoPlayerNeedWizard()) {
            overlayImage.setVisibility(View.VISIBLE);
            BrowserSettings.getInstance().setWizardTime(System.currentTimeMillis());
            BrowserSettings.getInstance().setWizardCount(BrowserSettings.getInstance().getWizardCount() + 1);
            // The timer message and the click both clear the overlay, show the controls and turn
            // the hint off; the click also cancels the timer, so it does not run twice.
            handler.sendEmptyMessageDelayed(MSG_HINT_HIDE, HINT_HIDE_DELAY);
            overlayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(MSG_HINT_HIDE);
                    overlayImage.setVisibility(View.GONE);
                    showControls();
                    BrowserSettings.getInstance().setVideoPlayerNeedWizard(false);
                }
            });
        } else {
            showControls();
        }
    }

    /**
     * Clearing the flag first makes showControls skip the progress loop and lets showPlayButton
     * show the button.
     */
    public void pausePlayback(boolean showControls) {
        playing = false;
        videoView.pause();
        controllerBar.setPlayState(isPlaying());
        cancelAutoHide();
        stopProgressUpdates();
        if (showControls) {
            showControls();
        }
        // Locked pauses leave the play button hidden, so only the lock button can be used.
        if (!locked) {
            showPlayButton();
        }
    }

    /**
     * The cached size drives all gesture math, so it has to be called again whenever the display
     * size changes.
     */
    public void measureScreen() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
    }

    public void setAutoHideControllers(boolean autoHideControllers) {
        this.autoHideControllers = autoHideControllers;
    }

    public boolean getAutoHideControllers() {
        return this.autoHideControllers;
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    /**
     * Only passed through to stats reports.
     */
    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    /**
     * Single main-thread Handler for all timed UI work; each message kind has its own constant, so
     * removeMessages cancels one kind without touching the others.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (!controlsHidden) {
                        updateTimeText();
                        updateProgressBar();
                    }
                    // Re-posts every 1000 ms only while the flag is set; skipped refreshes while
                    // hidden still keep the loop alive.
                    if (progressUpdating) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, DELAY_UPDATE_PROGRESS);
                    }
                    break;
                case MSG_UPDATE_CLOCK:
                    if (!controlsHidden) {
                        updateTitleAndClock();
                    }
                    if (clockUpdating) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_CLOCK, DELAY_UPDATE_CLOCK);
                    }
                    break;
                // Runs DELAY_HIDE_CONTROLS (5 s) after the last scheduleAutoHide call.
                case MSG_HIDE_CONTROLS:
                    hideControls();
                    break;
                case MSG_HIDE_INFO:
                    hideInfo();
                    // After the info text fades, the play button returns under the same rule as
                    // after buffering and prepare.
                    if (!controlsHidden || (!locked && !isPlaying())) {
                        showPlayButton();
                    }
                    break;
                // The hint timer ran out: it clears the overlay, shows the controls and turns the
                // hint off.
                case MSG_HINT_HIDE:
                    overlayImage.setVisibility(GONE);
                    showControls();
                    BrowserSettings.getInstance().setVideoPlayerNeedWizard(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Shared by the lock and centre play buttons and dispatched by view id; play and pause also
     * report a stats event.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mp_lock:
                    toggleLock();
                    break;
                case R.id.mp_play_button:
                    if (isPlaying()) {
                        pausePlayback(true);
                        PlaybackStats.report(activity, 6, 0, videoPath, videoSource);
                    } else {
                        startPlayback(-1);
                        PlaybackStats.report(activity, 7, 0, videoPath, videoSource);
                    }
                    break;
            }
        }
    };

    /**
     * Bridges the bottom bar to playback; the bar asks isPlaying here instead of keeping its own
     * state.
     */
    private MediaControllerBar.MediaControlInterface controlListener =
            new MediaControllerBar.MediaControlInterface() {

                @Override
                public void play() {
                    if (hasVideoPath()) {
                        PlaybackStats.report(activity, 7, 0, videoPath, videoSource);
                        startPlayback(-1);
                    }
                }

                @Override
                public void pause() {
                    if (hasVideoPath()) {
                        PlaybackStats.report(activity, 6, 0, videoPath, videoSource);
                        pausePlayback(true);
                    }
                }

                @Override
                public void seekTo(int progress, boolean fromUser) {
                    // The bar works in percent, so progress 40 of a 600000 ms video gives 240000
                    // ms.
                    int timeMsec = progress * videoView.getDuration() / 100;
                    // Only user drags seek; other progress calls only cancel the auto-hide, so the
                    // bar stays up.
                    if (fromUser) {
                        PlaybackStats.report(activity, 10, 0, videoPath, videoSource);
                        videoView.seekTo(timeMsec);
                        updateProgressBar();
                        updateTimeText();
                        if (autoHideControllers) {
                            scheduleAutoHide();
                        }
                    } else {
                        cancelAutoHide();
                    }
                    // The target time is previewed in both cases, with the icon chosen from the
                    // current position.
                    showInfo(timeMsec > videoView.getCurrentPosition() ?
                            R.string.iconfont_fast_forward : R.string.iconfont_fast_reverse,
                            formatTime(timeMsec));
                }

                @Override
                public boolean isPlaying() {
                    return MediaVideoPlayer.this.isPlaying();
                }

                @Override
                public void toggleOrientation() {
                    if (playerInterface != null) {
                        playerInterface.onToggleOrientation();
                    }
                }
            };

    /**
     * Bridges the top bar's back, open and share buttons; the menu buttons cancel the auto-hide so
     * the menu is not hidden while in use.
     */
    private MediaStatusBar.MediaStatusBarInterface statusBarListener =
            new MediaStatusBar.MediaStatusBarInterface() {

                @Override
                public void onBack() {
                    if (playerInterface != null) {
                        playerInterface.onBack();
                    }
                }

                @Override
                public void onOpen() {
                    showMenu(false);
                    if (autoHideControllers) {
                        cancelAutoHide();
                    }
                    PlaybackStats.report(activity, 9, 0, videoPath, videoSource);
                }

                @Override
                public void onShare() {
                    showMenu(true);
                    if (autoHideControllers) {
                        cancelAutoHide();
                    }
                    PlaybackStats.report(activity, 3, 0, videoPath, videoSource);
                }
            };

    /**
     * Marks the player prepared, reports the media info and swaps the spinner for the play button
     * where the rules allow.
     */
    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            recordMediaInfo();
            prepared = true;
            hideLoading();
            if (!controlsHidden || (!locked && !isPlaying())) {
                showPlayButton();
            }
        }
    };

    /**
     * On completion playback is marked stopped, the progress loop and hide timer are stopped, and
     * the controls stay on screen until the next tap.
     */
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            playing = false;
            stopProgressUpdates();
            cancelAutoHide();
            showControls();
            controllerBar.onPlaybackCompleted(videoView.getDuration());
        }
    };

    /**
     * Field of the view, created before initViews hands it to the gesture detector.
     */
    GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                // Every down starts a fresh gesture snapshot, even if the finger ends up tapping
                // rather than swiping.
                @Override
                public boolean onDown(MotionEvent e) {
                    beginGesture(e);
                    return super.onDown(e);
                }

                @Override
                public boolean onScroll(MotionEvent down, MotionEvent moveEvent, float distanceX, float distanceY) {
                    // Distances are totals from the down point, not the per-call deltas the
                    // detector supplies.
                    float distY = moveEvent.getY() - down.getY();
                    float distX = moveEvent.getX() - down.getX();
                    int screenWidth = getScreenWidth();
                    int posX = (int) down.getX();
                    // The mode is picked only once: horizontal moves over 50 px seek, vertical
                    // moves over 50 px change volume on the right third and brightness on the left
                    // third; on a 1080 px screen that is x > 720 or x < 360.
                    if (gestureMode == GestureMode.None) {
                        if (Math.abs(distX) > Math.abs(distY)) {
                            if (Math.abs(distX) > 50) {
                                gestureMode = GestureMode.SeekProgress;
                                PlaybackStats.report(activity, 13,
                                        0, videoPath, videoSource);
                                BrowserSettings.getInstance().setWizardTime(System.currentTimeMillis());
                            }
                        } else if (Math.abs(distY) > 50) {
                            // A vertical swipe in the middle third picks no mode, so later moves
                            // of the same gesture are checked again.
                            if (posX > screenWidth * 2 / 3) {
                                gestureMode = GestureMode.ChangeVolume;
                                PlaybackStats.report(activity, 11,
                                        0, videoPath, videoSource);
                                BrowserSettings.getInstance().setWizardTime(System.currentTimeMillis());
                            } else if (posX < screenWidth / 3) {
                                gestureMode = GestureMode.ChangeBrightness;
                                PlaybackStats.report(activity, 12,
                                        0, videoPath, videoSource);
                                BrowserSettings.getInstance().setWizardTime(System.currentTimeMillis());
                            }
                        }
                    }
                    switch (gestureMode) {
                        case ChangeVolume:
                            // Y grows downward, so the distance is negated: an upward swipe raises
                            // volume or brightness.
                            adjustVolume((int) -distY);
                            break;
                        case ChangeBrightness:
                            adjustBrightness((int) -distY);
                            break;
                        case SeekProgress:
                            seekBy((int) distX, false);
                            break;
                    }
                    return super.onScroll(down, moveEvent, distanceX, distanceY);
                }
            };

    /**
     * Ends a gesture on ACTION_UP before the detector sees the event, so the real seek uses the
     * down point stored at the start.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    endGesture(event);
                }
            }
            gestureDetector.onTouchEvent(event);
            // Returning true keeps the holder receiving the move and up events of each touch.
            return true;
        }
    };

    /**
     * Message codes for the Handler and their delays in milliseconds.
     */
    private static final int MSG_UPDATE_PROGRESS = 10;
    private static final int DELAY_UPDATE_PROGRESS = 1000;
    private static final int MSG_UPDATE_CLOCK = 11;
    private static final int DELAY_UPDATE_CLOCK = 60 * 1000;
    private static final int MSG_HIDE_CONTROLS = 12;
    private static final int MSG_HIDE_INFO = 13;
    private static final int DELAY_HIDE_CONTROLS = 5000;
    private static final int DELAY_HIDE_INFO = 3000;
    private static final int HINT_HIDE_DELAY = 3000;
    private static final int MSG_HINT_HIDE = 14;
}
