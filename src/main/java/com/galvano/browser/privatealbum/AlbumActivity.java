/*
 * Shows the private album: an image grid or a video list chosen by the static media type, a folder
 * strip, a full-screen pager for one image, an edit mode for deleting several items, and
 * single-file modes that open one image, video or other file straight from the launching intent.
 * parseIntent picks the mode in onCreate. Gallery mode builds its views in initViews, whose worker
 * thread scans through AlbumDataManager and then fills mediaItems on the UI thread. mediaItems,
 * selectedItems and folderPaths are shared by reference with the adapters and the pager, so each
 * refresh clears and refills them in place and then notifies. viewState (normal, pager, edit)
 * decides how back, configuration changes and item clicks behave, while deletes and renames do
 * their file work on worker threads and post list updates back with runOnUiThread.
 */
package com.galvano.browser.privatealbum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.downloadstat.DownloadingFmStat;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.FileNameGenerator;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.browser.privatealbum.utils.ActivityStack;
import com.galvano.browser.privatealbum.utils.AlbumDataManager;
import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.privatealbum.utils.StringUtils;
import com.galvano.browser.privatealbum.utils.ThumbnailInfo;
import com.galvano.browser.privatealbum.widget.AlbumViewPager;
import com.galvano.browser.privatealbum.widget.AutoLoadRecyclerView;
import com.galvano.browser.privatealbum.widget.MatrixImageView;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.ColorUtil;
import com.galvano.browser.utils.DensityUtil;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.utils.Logger;
import com.galvano.download_refactor.db.DownloadProvider;
import com.galvano.download_refactor.notification.BaseDialog;
import com.galvano.mediaplayer.VideoPlayerActivity;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One instance serves one launch mode, fixed in onCreate by parseIntent. ActivityStack tracks
 * every instance so the screen-off receiver can close them all, and shared bitmaps are released
 * only when the last album instance is destroyed.
 */
public class AlbumActivity extends Activity {
    static final String LOGTAG = "AlbumActivity";
    /**
     * Shared by all instances and set through setMediaType before launch. The value 2 means videos
     * in the recycler list, any other value means the image grid, and only 1 triggers the image
     * count report in showImageGrid.
     */
    private static int mediaType;
    // reads the downloaded image and videos
    List<ThumbnailInfo> mediaItems;
    GridView imageGrid;
    GridView folderGrid;
    AutoLoadRecyclerView videoList;
    /**
     * Items checked in edit mode, taken from mediaItems. exitEditMode does not clear it, so the
     * edit button and long press clear it before entering edit mode, while the rotation path keeps
     * it on purpose.
     */
    List<ThumbnailInfo> selectedItems;
    TextView titleText;
    TextView moreIcon;
    TextView countText;
    View backButton;
    TextView selectAllButton;
    TextView editDoneButton;
    TextView editButton;
    View bottomMenu;
    TextView deleteButton;
    /**
     * onActivityResult compares against these in a fixed order: more, then capture, then whatever
     * pendingRequestCode holds (25 by default), then expand notify. RESULT_CODE_MOVE triggers a
     * reload; RESULT_CODE_NO_CHANGE only logs.
     */
    private static final int REQUEST_CODE_MORE = 1;
    private static final int REQUEST_CODE_CAPTURE = 2;
    private static final int REQUEST_CODE_MODE_DEFAULT = 25;
    private static final int REQUEST_CODE_EXPAND_NOTIFY = 4;
    private static final int RESULT_CODE_MOVE = 1;
    private static final int RESULT_CODE_NO_CHANGE = 2;
    /**
     * viewState takes one of these three values. STATE_VIEW_SINGLE_IMAGE means the pager is open
     * over the gallery; it is not the single-image launch mode, whose onResume path leaves
     * viewState at STATE_NORMAL.
     */
    private static final int STATE_NORMAL = 1;
    private static final int STATE_VIEW_SINGLE_IMAGE = 2;
    private static final int STATE_EDIT = 3;
    private int viewState = STATE_NORMAL;
    /**
     * Set when the configuration changes while the pager is open. The next back press then
     * rebuilds the whole gallery through initViews instead of calling closePager, and clears the
     * flag.
     */
    private boolean returnToGridPending = false;
    /**
     * Model-name prefixes that isModelBlocked checks with a case-sensitive startsWith.
     */
    private final String[] unsupportedManufacturers = new String[] {"LG", "Micromax"};
    View viewPagerContainer;
    AlbumViewPager viewPager;
    private View headerMask;
    private View bottomConfirmMenu;
    private TextView bottomHintText;
    private TextView bottomTitleText;
    private TextView bottomConfirmButton;
    private TextView bottomKeepButton;
    /**
     * Folder names from AlbumDataManager. FolderGridViewAdapter holds this same list object, so
     * loadFolders refills it in place instead of replacing it.
     */
    List<String> folderPaths;
    private TextView folderSummaryText;
    private TextView imageSummaryText;
    /**
     * LinkedHashMap keeps insertion order, so the camera entry written first in loadFolders stays
     * first. A folder named exactly like the camera label overwrites that entry with 2.
     */
    private Map<String, Integer> folderCounts;
    /**
     * Weak references, so an entry may already be collected; recycleBitmaps skips null and already
     * recycled bitmaps.
     */
    private List<WeakReference<Bitmap>> cachedBitmaps;
    private ContentObserver mediaObserver;
    /**
     * Set from EXTRA_UPLOAD_FILE. In this mode a video click or the pager upload button returns
     * the file as the activity result instead of opening it, and the edit button and tap-to-toggle
     * pager bars are turned off.
     */
    private boolean isUploadMode;

    /**
     * At most one of the three single-file flags is set, because parseIntent returns at the first
     * one it finds. The image mode keeps the gallery views; the video and third-party modes clear
     * isGalleryMode and never build any views.
     */
    private boolean isSingleImage;
    private ThumbnailInfo singleImageItem;

    private boolean isSingleVideo;
    private String singleVideoPath = "";

    private boolean isSingle3rdFile;
    private File single3rdFile = null;

    /**
     * checkAndRun clears this after its callback runs, so a later onResume of the same instance
     * sees false.
     */
    private boolean openedFromNotify = false;
    private boolean openedFromToast = false;
    /**
     * False only for the single video and single third-party modes. Then no layout is set, the
     * view fields stay null, and onConfigurationChanged returns early.
     */
    private boolean isGalleryMode = true;
    /**
     * Holds -1 when EXTRA_IS_FROM is absent.
     */
    private int fromSource = -1;
    private View pagerMoreIcon;
    private TextView pagerIndexInBottomMenu;
    private TextView pagerUploadButton;
    private TextView pagerShareButton;
    private TextView pagerDeleteButton;
    private LinearLayout moreMenu;
    private TextView moreMenuViewWith;
    private TextView moreMenuRename;
    private View backgroundView;
    private View gridDivider;
    private RelativeLayout pagerTitleBar;
    private LinearLayout pagerBottomMenu;
    private RelativeLayout defaultImageView;
    private RelativeLayout defaultVideoView;
    private View titleBar;
    private View pagerBackButton;
    private LinearLayout gridContainer;
    private View loadProgressLayout;
    protected Context activityContext;
    private boolean isPaused = false;
    private boolean isDestroyed = false;
    /**
     * Kept so that a configuration change can dismiss a menu still anchored to the old layout.
     */
    private SmartPopupWindow popupWindow;

    /**
     * Set together by setPendingRequestCode. onActivityResult finishes the activity on any result
     * other than RESULT_OK for this code.
     */
    private boolean hasPendingResult;
    private int pendingRequestCode;
    private long lastBackPressTime = 0L;
    
    /**
     * True once onDestroy has run. Nothing in this class resets it.
     */
    public boolean wasDestroyed() {
        return isDestroyed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initViews calls below, because a window feature
        // requested after content is added throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activityContext = this;
        mediaItems = new ArrayList<ThumbnailInfo>();
        selectedItems = new ArrayList<ThumbnailInfo>();
        folderPaths = new ArrayList<String>();
        folderCounts = new LinkedHashMap<String, Integer>();
        cachedBitmaps = new ArrayList<WeakReference<Bitmap>>();
        // finish only schedules the close, so the rest of onCreate still runs: the receiver is
        // registered and the stack push happens, and onDestroy undoes both. When the single-image
        // lookup fails, isGalleryMode is still true, so the gallery views are built as well.
        if (!parseIntent()) {
            finish();
        }

        if (isGalleryMode) {
            initViews();
        }
        // Removed again in onDestroy through finishActivity. recycleBitmaps relies on this
        // bookkeeping to know whether another album instance is still alive.
        ActivityStack.getInstance().push(this);
        // Arms the default request code so that the pending branch of onActivityResult can match
        // 25.
        setPendingRequestCode(REQUEST_CODE_MODE_DEFAULT);
        // Any sender of this action inside the app closes this instance. The receiver stays
        // registered until onDestroy.
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("ACTION_FINISH_ACTIVITY");
        // An app-defined action needs the not-exported flag from Android 13 (required when
        // targeting 14).
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, finishFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, finishFilter);
        }

        // Upload mode never clears isGalleryMode, so initViews has already run and editButton is
        // set when this line is reached.
        if (isUploadMode) {
            editButton.setVisibility(View.GONE);//移除上传过程的编辑按钮
        }
    }

    /**
     * Checks the single image, single video, single third-party and upload extras in that order
     * and returns at the first enabled one, so an intent carrying two of them gets only the first
     * mode. It returns false only when an enabled single mode lacks its payload: no file info for
     * the image path, an empty video path, or a null file. The notify, source and toast extras are
     * read before any return, so they apply in every mode.
     */
    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("EXTRA_OPEN_FILE_FROM_NOTIFY")) {
                openedFromNotify = getIntent().getBooleanExtra("EXTRA_OPEN_FILE_FROM_NOTIFY", false);
            }
            if (intent.hasExtra("EXTRA_IS_FROM")) {
                fromSource = intent.getIntExtra("EXTRA_IS_FROM", -1);
            }

            if (intent.hasExtra("EXTRA_OPEN_FILE_FROM_TOAST")) {
                openedFromToast = getIntent().getBooleanExtra("EXTRA_OPEN_FILE_FROM_TOAST", false);
            }
         
            if (intent.hasExtra("EXTRA_VIEW_SINGLE_IMAGE")) {
                boolean viewSingleImage = intent.getBooleanExtra("EXTRA_VIEW_SINGLE_IMAGE", false);
                if (viewSingleImage) {
                    String imagePath = intent.getStringExtra("EXTRA_IMAGE_PATH");
                    // A null result from this lookup rejects the launch. A found item becomes the
                    // only entry of mediaItems in initViews.
                    singleImageItem = ImageUtils.getPrivateFileInfo(this, imagePath);
                    if (singleImageItem != null) {
                        isSingleImage = true;
                    } else {
                        return false;
                    }
                    return true;
                }
            }
            if (intent.hasExtra("EXTRA_VIEW_SINGLE_VIDEO")) {
                boolean viewSingleVideo = intent.getBooleanExtra("EXTRA_VIEW_SINGLE_VIDEO", false);
                if (viewSingleVideo) {
                    String videoPath = intent.getStringExtra("EXTRA_VIDEO_PATH");
                    if (!TextUtils.isEmpty(videoPath)) {
                        singleVideoPath = videoPath;
                        isSingleVideo = true;
                        isGalleryMode = false;
                    } else {
                        return false;
                    }
                    return true;
                }
            }
            if (intent.hasExtra("EXTRA_VIEW_SINGLE_3RD")) {
                boolean viewSingle3rd = intent.getBooleanExtra("EXTRA_VIEW_SINGLE_3RD", false);
                if (viewSingle3rd) {
                    File thirdPartyFile = (File) intent.getSerializableExtra("EXTRA_3RD_FILE");
                    if (thirdPartyFile != null) {
                        isSingle3rdFile = true;
                        single3rdFile = thirdPartyFile;
                        isGalleryMode = false;
                    } else {
                        return false;
                    }
                    return true;
                }
            }
            if (intent.hasExtra("EXTRA_UPLOAD_FILE")) {
                // The default of true is used only when the extra exists but does not hold a
                // boolean.
                boolean uploadFile = intent.getBooleanExtra("EXTRA_UPLOAD_FILE", true);
                if (uploadFile) {
                    isUploadMode = true;
                    return true;
                }
            }
        }
        return true;
    }

    // ////////////////////////////////////////////////////////
    // UI
    // ////////////////////////////////////////////////////////
    private void initViews() {
        setContentView(R.layout.activity_album);

        backgroundView = findViewById(R.id.view_background);
        imageGrid = (GridView) findViewById(R.id.album_gridview);
        // ColorDrawable(0) is fully transparent, so pressing a cell draws no highlight.
        imageGrid.setSelector(new ColorDrawable(0)); // transparent selector
        videoList = (AutoLoadRecyclerView) findViewById(R.id.private_video_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false);
        videoList.setLayoutManager(layoutManager);

        // Each rebuild makes a new video adapter here. The grid adapter is made later, in
        // showImageGrid, once loading finishes.
        if (mediaType == 2) {
            imageGrid.setVisibility(View.GONE);
            videoList.setVisibility(View.VISIBLE);
            videoAdapter = new PrivateVideoAdapter(this);
            videoList.setAdapter(videoAdapter);
        } else {
            imageGrid.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.GONE);
        }

        folderGrid = (GridView) findViewById(R.id.album_subfolder_gridview);

        folderSummaryText = (TextView) findViewById(R.id.album_subfolder_summary);
        imageSummaryText = (TextView) findViewById(R.id.album_summary);
        gridDivider = findViewById(R.id.album_gridview_divider);
        loadProgressLayout = findViewById(R.id.load_progress_layout);
        // clear current items when orientation change
        mediaItems.clear();
        folderPaths.clear();
        folderCounts.clear();
        cachedBitmaps.clear();

        // In single-image mode the one item parsed from the intent is the whole list.
        // showImageGrid and showVideoList skip their refill when isSingleImage is set, so this
        // item stays the only entry.
        if (isSingleImage) {
            mediaItems.add(0, singleImageItem);
        }

        initMediaLoading();
        initTitleBar();
        initPagerViews();
        initBottomMenu();
    }

    /**
     * Sends one statistics event whose action byte names the kind of file opened; the other
     * arguments are fixed.
     */
    private void reportAction(byte actionType) {
        DownloadingFmStat.reportFmActionWithCount(actionType, (byte) 1, (byte) 2, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each single-file mode runs its action on every resume. Gallery mode instead reloads from
        // AlbumDataManager in the block further down.
        if (isSingleImage) {
        
            reportAction((byte) 1);
            
            checkAndRun(isSingleImage, new OnCheckResult() {
                @Override
                public void onReady() {
                    // 如果查看的是单独的一个图片文件，隐藏不需要的视图
                    titleBar.setVisibility(View.GONE);
                    imageGrid.setVisibility(View.GONE);
                    gridContainer.setVisibility(View.GONE);
                    hideFolderBar();
                    // 直接通过viewpager显示图片
                    viewPager.setAdapter(viewPager.new ImagePagerAdapter(mediaItems));
                    viewPager.setCurrentItem(0);
                    viewPagerContainer.setVisibility(View.VISIBLE);
                }
            });

        } else if (isSingleVideo) {

            reportAction((byte) 2);

            checkAndRun(isSingleVideo, new OnCheckResult() {
                @Override
                public void onReady() {
                    // Source codes passed to the player are 4 when opened from a toast, otherwise
                    // 3 from a notification, otherwise 2; openItem uses 1. checkAndRun clears
                    // openedFromNotify only after this callback, so the value read here is still
                    // the launch value. finish follows startActivity, so this activity does not
                    // stay under the player.
                    playVideo(singleVideoPath, openedFromToast ? 4 : openedFromNotify ? 3 : 2);
                    finish();
                }
            });

        } else if (isSingle3rdFile) {
            checkAndRun(isSingle3rdFile, new OnCheckResult() {
                @Override
                public void onReady() {
                    // For a plain path the last segment is the file name, so /dir/song.mp3 yields
                    // song.mp3, which FileTypeUtil maps to a category.
                    String suffix = Uri.parse(single3rdFile.getPath()).getLastPathSegment();
                    String type = FileTypeUtil.getFileCategory(suffix);
                    
                    // Known categories map to report bytes 3 to 7. Any other category leaves 0,
                    // and that 0 is still reported.
                    byte fileType = 0;
                    switch (type) {
                        case "audio": {
                            fileType = 3;
                            break;
                        }
                        case "apk": {
                            fileType = 4;
                            break;
                        }
                        case "zip": {
                            fileType = 5;
                            break;
                        }
                        case "doc": {
                            fileType = 6;
                            break;
                        }
                        case "other": {
                            fileType = 7;
                            break;
                        }
                    }
                    
                    reportAction(fileType);

                    // A nonzero result from openFile shows the not-acceptable toast. The activity
                    // finishes in both cases.
                    if (FileTypeUtil.openFile(AlbumActivity.this, single3rdFile, 1) != 0) {
                        String msg = getResources().getString(R.string.s_download_not_acceptable);
                        Toast.makeText(AlbumActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            });
        }

        // Gallery mode resets AlbumDataManager off the UI thread and then refills the lists on it,
        // so files added or moved on another screen appear on return. The OutOfMemoryError catch
        // covers only creating and starting the thread, not the work inside it.
        if (!isSingleImage && !isSingleVideo && !isSingle3rdFile) {
            try {
                Thread loadMediaRefactorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AlbumDataManager.getInstance().reset();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMedia();
                            }
                        });
                    }
                }, "AlbumOnResume");
                loadMediaRefactorThread.start();
            } catch (java.lang.OutOfMemoryError oom) {
                oom.printStackTrace();
                System.gc();
            }
        }


    }

    // 操作回调
    interface OnCheckResult {
        void onReady();
    }

    /**
     * Runs the callback only when check is true and returns check unchanged. Both branches call
     * the callback; the notify branch also clears openedFromNotify afterwards. A null callback is
     * skipped.
     */
    private boolean checkAndRun(boolean check, OnCheckResult onCheckResult) {
        if (check) {
            if (openedFromNotify) {// 检查是否重新唤起
                if (onCheckResult != null) {
                    onCheckResult.onReady();
                }
                openedFromNotify = false;
            } else {
                if (onCheckResult != null) {
                    onCheckResult.onReady();
                }
            }
        }
        return check;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded on pause; onDestroy resets it.
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback held by ImageUtils keeps a finished download from reloading the
        // lists of this destroyed instance.
        ImageUtils.setDownloadCompleteCallback((ImageUtils.DownloadCompleteCallback) null);
        isPaused = false;
        // Glide's memory cache is emptied whenever any instance is destroyed.
        com.bumptech.glide.Glide.get(activityContext).clearMemory();

        // The image loader is a process-wide singleton. Destroying it here means the next
        // initMediaLoading sees isInited false and builds a fresh configuration.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }

        // unregister receivers
        try {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        } catch (Exception e) {
            Logger.log(LOGTAG, "unregisterReceiver exception :" + e.toString());
        }
        try {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        } catch (Exception e) {
            Logger.log(LOGTAG, "unregisterReceiver exception :" + e.toString());
        }

        isDestroyed = true;
        // finishActivity runs before findActivity so that this instance is not counted. Bitmaps
        // are recycled only when no other album instance remains.
        ActivityStack.getInstance().finishActivity(this);

        if (ActivityStack.getInstance().findActivity(AlbumActivity.class) == null) {
            recycleBitmaps();
        }

        // The observer stays null in modes that never ran initMediaLoading.
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isGalleryMode) {
            // 横竖屏切换不处理非私密相册模式
            return;
        }

        // The popup is dismissed first because the layout it is anchored to may be replaced below.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // In edit mode the layout is rebuilt and edit mode re-entered with selectedItems kept.
        // With the pager open, it is reopened at its current page and marked to rebuild on back. A
        // single-image launch reopens its pager, and the normal grid is simply rebuilt.
        if (viewState == STATE_EDIT) {
            initViews();
            enterEditMode();
            updateSelectionUi();
        } else if (viewState == STATE_VIEW_SINGLE_IMAGE) {
            returnToGridPending = true;
            // 单独打开viewpager时横竖屏切换，重新打开pager
            openPager(viewPager.getCurrentItem());
        } else if (isSingleImage) {
            openPager(viewPager.getCurrentItem());
        } else {
            initViews();
        }
    }

    @Override
    public void onBackPressed() {

        if (isSingleImage || isSingleVideo || isSingle3rdFile) {
            // 单个文件模式，返回时直接关闭
            finish();
            overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
            return;
        }

        // With the pager open, each back press removes one layer: first the delete confirm bar and
        // its mask, then the more menu, then the pager itself. After a rotation the gallery is
        // rebuilt with initViews; otherwise closePager shows the grid again and reloadMedia picks
        // up deletes made from the pager.
        if (viewState == STATE_VIEW_SINGLE_IMAGE) {
            // 删除确认框如果显示，直接隐藏
            if (bottomConfirmMenu.getVisibility() == View.VISIBLE) {
                bottomConfirmMenu.setVisibility(View.GONE);
                headerMask.setVisibility(View.GONE);
            } else if (moreMenu.getVisibility() == View.VISIBLE) {
                moreMenu.setVisibility(View.GONE);
            } else if (returnToGridPending) {
                viewState = STATE_NORMAL;
                initViews();
                returnToGridPending = false;
            } else {
                closePager();
                reloadMedia();
            }
        } else {
            // In edit mode back only leaves edit mode. The activity closes, with the slide
            // animation, only from the normal grid.
            if (viewState == STATE_EDIT) {
                exitEditMode();
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MORE) {
            switch (resultCode) {
            case RESULT_CODE_MOVE:
                Log.d(LOGTAG, "onActivityResult() RESULT_CODE_MOVE");
                reloadMedia();
                break;
            case RESULT_CODE_NO_CHANGE:
                Log.d(LOGTAG, "onActivityResult() RESULT_CODE_NO_CHANGE");
                break;
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE) {
            // 从 external store 获得通过相机拍照得到的照片
            String path = AlbumDataManager.getInstance().getPath();

            // AlbumDataManager holds the path the capture was written to. A blank path means
            // nothing was taken, and the blocked-model cleanup below is skipped as well.
            if (StringUtils.isBlank(path)) {
                Log.d(LOGTAG, "no picture taken");
                return;
            }

            File pictureFile = new File(path);
            // The new file is passed to addImage and then looked up as private file info. Only
            // when that lookup succeeds is the item added to AlbumDataManager and the lists
            // refilled.
            if (pictureFile.exists()) {
                Log.d(LOGTAG, "onActivityResult() taken picture " + path);
                ImageUtils.addImage(this, path);
                ThumbnailInfo privatePicInfo = ImageUtils.getPrivateFileInfo(this, path);
                if (privatePicInfo != null) {
                    AlbumDataManager.getInstance().addItem(privatePicInfo);
                    // 更新界面显示添加后的内容
                    reloadMedia();
                }
            }

            // 如果手机type在黑名单中，删除这张图片
            int lastId = ImageUtils.getRecentCaptureId(this);
            // Runs whether or not the picture file was found, as long as the model matches and the
            // most recent capture id is positive.
            if (isModelBlocked(Build.MODEL) && lastId > 0) {
                Log.d(LOGTAG, "model " + Build.MODEL + ": delete " + lastId + " from media provider");
                ImageUtils.deleteMediaById(this, lastId, false);
            }
        } else if (requestCode == pendingRequestCode) {
            if (hasPendingResult && resultCode == RESULT_OK) {
                applyScale(1.0F);
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_EXPAND_NOTIFY) {
            if (resultCode == RESULT_OK) {
                applyScale(1.0F);
            }
        }
    }

    /**
     * Clears the image loader's memory cache and recycles every weak bitmap still alive, then
     * empties the list. It is called only when no album instance is left, because the cache is
     * shared between instances.
     */
    private void recycleBitmaps() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
        if (cachedBitmaps != null) {
            for (WeakReference<Bitmap> weakRef : cachedBitmaps) {
                Bitmap b = weakRef.get();
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            cachedBitmaps.clear();
        }
    }

    /**
     * The manufacturer check is an exact, case-sensitive match. The model check uses prefixes, so
     * any model name that starts with a listed string is blocked.
     */
    private boolean isModelBlocked(String model) {
        if (Build.MANUFACTURER.equals("LAVA")) {
            return true;
        }

        for (String m : unsupportedManufacturers) {
            if (model.startsWith(m)) {
                return true;
            }
        }
        return false;
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.album_title_bar);
        titleText = (TextView) findViewById(R.id.album_title);
        titleText.setText(getMediaType() == 2 ? R.string.s_label_videos
            : R.string.s_label_images);

        countText = (TextView) findViewById(R.id.album_count);
        selectAllButton = (TextView) findViewById(R.id.album_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current label is the selection state: while it shows select_all, a
                // click selects every item and flips the label, and the reverse click clears the
                // selection. The choice is saved in BrowserSettings, which updateSelectionUi reads
                // back when the list is empty.
                if (selectAllButton.getText().toString().equals(getResources().getText(R.string.select_all))) {
                    selectAllButton.setText(getResources().getText(R.string.unselect_all));
                    selectedItems.clear();
                    selectedItems.addAll(mediaItems);
                    BrowserSettings.getInstance().setAlbumSelectAll(true);
                } else {
                    selectAllButton.setText(getResources().getText(R.string.select_all));
                    selectedItems.clear();
                    BrowserSettings.getInstance().setAlbumSelectAll(false);
                }

                // The video adapter needs setData to receive the selection and state. The grid
                // adapter reads selectedItems and viewState directly, so notifying it is enough.
                if (mediaType == 2) {
                    if (videoList.getAdapter() != null) {
                        ((PrivateVideoAdapter) videoList.getAdapter()).
                                setData(selectedItems, mediaItems, viewState);
                    }
                } else {
                    if (imageGrid.getAdapter() != null) {
                        ((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
                    }
                }

                updateSelectionUi();
            }
        });

        editDoneButton = (TextView) findViewById(R.id.album_edit_done);
        editDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });

        // Clearing first drops selections left over from an earlier edit session, since
        // exitEditMode keeps them.
        editButton = (TextView) findViewById(R.id.album_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                enterEditMode();
                DownloadingFmStat.reportAlbumAction((byte) 2);
            }
        });
        moreIcon = (TextView) findViewById(R.id.more_icon);
        // Opens the gallery folders to import from; ImageSelectionActivity answers with
        // REQUEST_CODE_MORE.
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with startActivity rather than for a result, so this launch produces no
                // onActivityResult call. Changes made there appear through the reload in onResume.
                startActivity(new Intent(AlbumActivity.this, FolderSelectionActivity.class));
            }
        });

        backButton = findViewById(R.id.album_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initPagerViews() {
        viewPagerContainer = findViewById(R.id.album_viewpager_container);
        pagerBackButton = findViewById(R.id.album_pager_back);
        pagerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        pagerMoreIcon = findViewById(R.id.album_pager_more_icon);
        pagerMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMoreMenu();
            }
        });

        pagerShareButton = (TextView) findViewById(R.id.album_pager_share);
        pagerShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu selectors passed to openItem are 2 for share and 1 for view-with. The pager
                // position doubles as the index into mediaItems because the pager adapter is built
                // on that list.
                openItem(viewPager.getCurrentItem(), 2);
                if (moreMenu != null) {
                    moreMenu.setVisibility(View.GONE);
                }
            }
        });
        pagerDeleteButton = (TextView) findViewById(R.id.album_pager_delete);
        pagerDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteOne(viewPager.getCurrentItem());
                if (moreMenu != null) {
                    moreMenu.setVisibility(View.GONE);
                }
            }
        });
        pagerIndexInBottomMenu = (TextView) findViewById(R.id.album_pager_index);
        pagerUploadButton = (TextView) findViewById(R.id.album_pager_upload);

        viewPager = (AlbumViewPager) findViewById(R.id.album_viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any swipe hides the more menu, so it never stays open over a different image.
                if (moreMenu != null) {
                    moreMenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Page labels are one-based: position 2 in a pager of 10 shows 3/10.
                if (viewPager.getAdapter() != null) {
                    String indexString = "" + (position + 1) + "/" + viewPager.getAdapter().getCount();
                    pagerIndexInBottomMenu.setText(indexString);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // In upload mode taps do not toggle the bars, so the bottom menu that openPager hides in
        // that mode stays hidden.
        if (!isUploadMode) {
            viewPager.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    togglePagerBars();
                }
            });

        }

        moreMenu = (LinearLayout) findViewById(R.id.popup_more_menu);

        moreMenuViewWith = (TextView) findViewById(R.id.popup_more_menu_view_with);
        moreMenuViewWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem(viewPager.getCurrentItem(), 1);
                moreMenu.setVisibility(View.GONE);
            }
        });
        moreMenuRename = (TextView) findViewById(R.id.popup_more_menu_rename);
        moreMenuRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = viewPager.getCurrentItem();
                showRenameDialog(index);
                moreMenu.setVisibility(View.GONE);
                DownloadingFmStat.reportFmActionWithCount((byte) 1, (byte) 6, (byte) 6, 0);
            }
        });

        defaultImageView = (RelativeLayout) findViewById(R.id.default_image_view);
        defaultVideoView = (RelativeLayout) findViewById(R.id.default_video_view);

        pagerTitleBar = (RelativeLayout) findViewById(R.id.album_pager_title_bar);
        pagerBottomMenu = (LinearLayout) findViewById(R.id.album_pager_bottom_menu);

        gridContainer = (LinearLayout) findViewById(R.id.grid_view);

    }

    private void initBottomMenu() {
        bottomMenu = findViewById(R.id.album_bottom_menu);
        headerMask = findViewById(R.id.album_header_mask);

        deleteButton = (TextView) findViewById(R.id.album_delete_image);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection only shows a toast; deletion needs at least one checked item.
                if (selectedItems.size() > 0) {
                    confirmDeleteSelected();
                } else {
                    Toast.makeText(AlbumActivity.this, getResources().getText(R.string.no_image_selected),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The inline confirm bar. Both delete flows ask through SmartDialog but hide this bar and
        // its mask afterwards, and back hides it whenever it is visible.
        bottomConfirmMenu = findViewById(R.id.album_bottom_confirm_menu);
        bottomHintText = (TextView) findViewById(R.id.bottom_menu_hint);
        bottomTitleText = (TextView) findViewById(R.id.bottom_menu_title);
        bottomConfirmButton = (TextView) findViewById(R.id.bottom_menu_confirm);
        bottomKeepButton = (TextView) findViewById(R.id.bottom_menu_keep);
    }

    private void toggleMoreMenu() {

        if (moreMenu.getVisibility() != View.VISIBLE) {
            moreMenu.setVisibility(View.VISIBLE);
        } else {
            moreMenu.setVisibility(View.GONE);
        }

    }

    /**
     * A tap first only closes an open more menu. Otherwise it shows or hides the title bar and
     * bottom menu together.
     */
    private void togglePagerBars() {
        if (moreMenu.getVisibility() == View.VISIBLE) {
            moreMenu.setVisibility(View.GONE);
            return;
        }

        if (pagerTitleBar.getVisibility() != View.VISIBLE) {
            pagerTitleBar.setVisibility(View.VISIBLE);
            pagerBottomMenu.setVisibility(View.VISIBLE);
        } else {
            pagerTitleBar.setVisibility(View.GONE);
            pagerBottomMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Treats the duration as an instant after the epoch and prints its time of day in a fixed
     * zone, so 65000 ms prints 00:01:05 when that zone's offset is zero. Durations of a day or
     * more wrap, because only hours up to 23 are shown.
     */
    private String formatDuration(int ms) {
        Date date = new Date(ms);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss"); // Format of time
        format.setTimeZone(TimeZone.getTimeZone("Africa/Casablanca"));
        String formatString = format.format(date).toString();

        return formatString;

    }
    
    private void applyScale(float scale) {
    }

    /**
     * Called from onCreate with the default code. Nothing in this class sets the flag back to
     * false.
     */
    public void setPendingRequestCode(int requestCode) {
        hasPendingResult = true;
        pendingRequestCode = requestCode;
    }

    /**
     * Static, so a value set before starting the activity applies to every instance until it is
     * changed. initViews reads it to choose between the grid and the list.
     */
    public static void setMediaType(int type) {
        mediaType = type;
    }

    public static int getMediaType() {
        return mediaType;
    }

    private void initMediaLoading() {

        if (!ImageLoader.getInstance().isInited()) {
            // Five loader threads, a memory cache of a quarter of the heap limit (a 256 MB limit
            // gives 64 MB), only one cached size per image, a 100 MB disk cache with MD5 file
            // names, and LIFO order so the most recently requested cells load first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(5)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 4)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(100 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO).build();
            ImageLoader.getInstance().init(config);
        }

        if (mediaObserver == null) {
            // Registered once per instance on the images table and its descendants. The Handler
            // binds onChange to the UI thread, and a change only marks AlbumDataManager for
            // refresh; nothing is reloaded here.
            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(final boolean selfChange) {
                    Log.d(LOGTAG, "content observer onChange()");
                    // 由于数据库中图片url有变化，需要清理数据
                    if (AlbumDataManager.getInstance() != null) {
                        AlbumDataManager.getInstance().setRefreshPending();
                    }
                }
            };
            getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        }

        // Turning the screen off closes every activity in the stack through screenOffReceiver.
        // This registration repeats on each initViews.
        IntentFilter screenOffFilter = new IntentFilter();
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOffFilter);

        // The scan runs on this worker. The progress view is shown before it and hidden after it
        // on the UI thread, and single-file mode skips showing it. The last runnable then binds
        // the list or the grid from the scanned data.
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isSingleImage && !isSingleVideo && !isSingle3rdFile) {
                            loadProgressLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                AlbumDataManager.scanAndRefresh(AlbumActivity.this,
                        AlbumDataManager.privateMode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadProgressLayout.setVisibility(View.GONE);
                        if (mediaType == 2) {
                            showVideoList();
                        } else {
                            showImageGrid();
                        }
                    }
                });
            }
        });
        loadThread.start();
    }

    /**
     * Created in initViews only when mediaType is 2. While it is null, showVideoList sets no data
     * or click handlers.
     */
    private PrivateVideoAdapter videoAdapter;

    /**
     * Closes only this instance; ActivityStack bookkeeping happens in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Installs a download-complete callback that resets AlbumDataManager on a new thread and then
     * refills the lists and the empty view on the UI thread, so finished downloads appear without
     * leaving the screen. It then refills mediaItems in place, gives the adapter its data and
     * click handlers, reports the count and builds the folder strip.
     */
    private void showVideoList() {
        ImageUtils.setDownloadCompleteCallback(new ImageUtils.DownloadCompleteCallback() {
            @Override
            public void onComplete() {
                Thread loadMediaRefactorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AlbumDataManager.getInstance().reset();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMedia();
                                updateEmptyState();
                            }
                        });
                    }
                });
                loadMediaRefactorThread.start();
            }
        });

        if (!isSingleImage) {
            mediaItems.clear();
            mediaItems.addAll(AlbumDataManager.getInstance().getCurrentItems());
        }

        if (videoAdapter != null) {
            videoAdapter.setData(selectedItems, mediaItems, viewState);
            videoAdapter.setOnItemClickListener(new PrivateVideoAdapter.OnItemClickListener() {
                @Override
                public void onItemLongClick(View itemView, int position, ThumbnailInfo item) {
                    if (viewState == STATE_EDIT) {    //编辑模式不弹 show menu
                        return;
                    }
                    // The popup is anchored to the name view so it lines up with the row's text.
                    View anchor = itemView.findViewById(R.id.private_video_name);
                    showItemMenu(anchor, position);
                }

                @Override
                public void onItemClick(View itemView, int position, ThumbnailInfo item) {
                    handleItemClick(itemView, position);
                }
            });
        }
        DownloadingFmStat.reportAlbumActionWithCount((byte) 1, mediaItems.size());

        setupFolderGrid();
    }
    
    /**
     * Menu rows are string resource ids, and the clicked row's id is read back from its view tag,
     * so the switch matches those ids rather than row positions. An index outside mediaItems shows
     * no menu, though the report above is still sent.
     */
    private void showItemMenu(View anchor, final int index) {

        DownloadingFmStat.reportAlbumAction((byte) 4);

        if (index < 0 || index >= mediaItems.size()) {
            return;
        }
        // The path is captured now, so share opens the file the menu was opened for even if the
        // list changes before the click.
        final String filePath = mediaItems.get(index).getDataPath();

        Integer[] listData = new Integer[] {
                R.string.menu_text_delete,
                R.string.share,
                R.string.menu_text_rename
        };

        popupWindow = new SmartPopupWindow(this);
        popupWindow.setItems(listData, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                int menuId = (Integer) view.getTag(R.id.tag_id);
                switch (menuId) {
                    case R.string.menu_text_delete:
                        DownloadingFmStat.reportAlbumAction((byte) 5);
                        deleteItem(index);
                        break;
                    case R.string.share:
                        DownloadOpenHelper.openFileAtPath(filePath, 2);
                        break;
                    case R.string.menu_text_rename:
                        DownloadingFmStat.reportAlbumAction((byte) 6);
                        showRenameDialog(index);
                        break;
                }
            }
        });

        int offsetX = DensityUtil.dip2px(12.0F);
        int offsetY = DensityUtil.dip2px(7.0F);

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // show the menu above the anchor when there is not enough room below it
        if (DensityUtil.getScreenHeight() - loc[1] <= anchor.getMeasuredHeight() + DensityUtil.dip2px(listData.length * 50) + DensityUtil.dip2px(7.0F)) {
            // Example: with 3 rows at density 2 the menu needs 300 px plus a 14 px margin. An
            // anchor 100 px tall at y 1700 on a 2000 px screen has 300 px below it, which is not
            // more than 414, so offsetY becomes -400 and the menu opens above the anchor.
            offsetY = -(anchor.getMeasuredHeight() + DensityUtil.dip2px(listData.length * 50));
        }
        popupWindow.showAsDropDown(anchor, offsetX, offsetY);
    }

    /**
     * Shows a type 19 dialog with the current file name and its formatted size, which is 0 when
     * the path is not a regular file. On confirm (result 0) an invalid name keeps the dialog open.
     * Otherwise the trimmed base name plus the trimmed extension text shown beside it goes to
     * renameItem, so cat with .jpg becomes cat.jpg.
     */
    private void showRenameDialog(final int index) {

        // The index must lie inside mediaItems, otherwise get throws.
        String path = mediaItems.get(index).getDataPath();

        String[] withoutTitleButtons = new String[] {
                getString(R.string.s_general_save),
                getString(R.string.cancel)
        };

        File file = new File(path);
        long length = 0;
        if (file.exists() && file.isFile()) {
            length = file.length();
        }

        String fileFormat = file.getName();
        SmartDialog dialog = new SmartDialog(AlbumActivity.this);
        dialog.showByType(19, fileFormat,
                new String[] {
                        Formatter.formatFileSize(AlbumActivity.this, length)
                },
                withoutTitleButtons);
        dialog.setConfirmOneEditListener(new SmartDialog.ConfirmOneEditDialogListener() {
            @Override
            public void onConfirm(int result, EditText editText, TypefacedTextView typefacedTextView,TextView btn, View baseLayout) {
                if (result == 0) {

                    if (!BaseDialog.isFileNameValid(activityContext, editText, btn, baseLayout)) {
                        // entered name invalid
                        return;
                    }

                    dialog.dismissSafely();

                    String extension = typefacedTextView.getText().toString().trim();

                    String newFilename = editText.getText().toString().trim() + extension;
                    renameItem(index, newFilename);
                }
            }
        });

        dialog.safeShow();
    }

    /**
     * Reads mediaItems at the given index on the calling thread, then renames on a worker thread.
     * The list must not be reordered between the dialog and this call.
     */
    private void renameItem(final int index, final String newName) {

        final ThumbnailInfo item = mediaItems.get(index);
        Thread renameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isVideo = item.getType() == 2;

                String path = item.getDataPath();
                String filename = new File(path).getName();
                // An unchanged name ends the work with no file or database change.
                if (newName.equals(filename)) {
                    // no changes
                    return;
                }

                // The path must contain a slash; the directory is everything before the last one.
                // FileNameGenerator may alter the requested name so that it does not clash with a
                // file already in that directory.
                String dir = path.substring(0, path.lastIndexOf("/"));
                String newPath = dir + "/" + buildFileName(newName, dir);

                File file = new File(path);
                File newFile = new File(newPath);
                // Nothing else is updated when renameTo fails. Videos update the private provider
                // row through the item's URI and reload the lists on the UI thread. Images update
                // the latest-download setting, the album table row matched by the old path, the
                // download table and the media path, and change the item's data path in place,
                // with no reload.
                if (file.renameTo(newFile)) {
                    // 重命名文件
                    if (isVideo) {
                        ContentValues args = new ContentValues();
                        args.put(MediaStore.Video.Media.DATA, newPath);
                        ImageUtils.updatePrivateFile(AlbumActivity.this, Uri.parse(item.getFilePath()), args);

                        AlbumDataManager.getInstance().reset();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMedia();
                            }
                        });
                    } else { // 图片
                        BrowserSettings pref = BrowserSettings.getInstance();
                        if (pref.getLatestDownloadImageName() != null &&
                                pref.getLatestDownloadImageName().equals(path)) {
                            // 更新“最新下载图片”缓存
                            pref.setLatestDownloadImageName(newPath);
                        }

                        ContentValues args = new ContentValues();
                        args.put(MediaStore.Images.Media.DATA, newPath);
                        getContentResolver().update(AlbumContract.Images.CONTENT_URI, args,
                                MediaStore.Images.Media.DATA + "=?", new String[] {
                                        path
                                });

                        // 重命名下载项目表里对应项
                        DownloadProvider.getInstance().updatePath(path, newPath);

                        // 重命名mediaProvider里的DATA字段
                        item.setDataPath(newPath);
                        ImageUtils.renameMediaPath(path, newPath);
                    }
                }
            }
        });

        renameThread.start();
    }

    /**
     * Passes the target directory to FileNameGenerator, so the result can differ from the
     * requested name.
     */
    private String buildFileName(String filename, String dir) {
        return FileNameGenerator.getUniqueFileName(filename, dir);
    }

    /**
     * The index is taken from the list at menu time and checked again before the worker starts.
     */
    private void deleteItem(final int index) {
        // The bounds check runs on the calling thread, against the list as it is before the
        // worker starts.
        if (index < 0 || index >= mediaItems.size()) {
            return;
        }

        final ThumbnailInfo item = mediaItems.get(index);
        Thread deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Deletes the item's URI, then its thumbnail URI when one exists and differs, so
                // an image that is its own thumbnail is not deleted twice.
                ImageUtils.deletePrivateFile(AlbumActivity.this, Uri.parse(item.getFilePath()));
				//delete视频缩略图
                if (item.getThumbUrl() != null && !item.getThumbUrl().equals(item.getFilePath())) {
                    ImageUtils.deletePrivateFile(AlbumActivity.this, Uri.parse(item.getThumbUrl()));
                }

                AlbumDataManager.getInstance().reset();
                runOnUiThread(new Runnable() {
					
                    @Override
                    public void run() {
                        // need notify system who care the change of the medias
                        RxBus.getInstance().post(new Event(2, mediaType == 2 ? "video" : "pic"));
                        // The item is located again by object because the list may have changed
                        // while the worker ran. A missing item is not removed, but the empty view
                        // is still updated.
                        int current = mediaItems.indexOf(item);
                        if (current >= 0) {
                            removeItems(current, true);
                        }
                        updateEmptyState();
                    }
                });
            }
        });

        deleteThread.start();
    }

    /**
     * Refills folderPaths, updates the empty view and the edit button, and binds a new folder
     * adapter on the shared list. The folder strip is shown only when folders exist; otherwise its
     * visibility is left as it was.
     */
    private void setupFolderGrid() {
        loadFolders();
        
        updateEmptyState();

        FolderGridViewAdapter folderAdapter = new FolderGridViewAdapter(folderPaths);
        folderGrid.setAdapter(folderAdapter);

        folderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // 显示文件夹条
        if (folderPaths.size() > 0) {
            showFolderBar();
        }
    }

    /**
     * finishAll closes every activity that ActivityStack holds, not only this one.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityStack.getInstance().finishAll();
        }
    };

    /**
     * Same flow as showVideoList, but it builds a new grid adapter on the shared mediaItems list.
     * A long press enters edit mode, a click goes to handleItemClick, and the count is reported
     * only for mediaType 1.
     */
    private void showImageGrid() {
        ImageUtils.setDownloadCompleteCallback(new ImageUtils.DownloadCompleteCallback() {
            @Override
            public void onComplete() {
                Thread loadMediaRefactorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AlbumDataManager.getInstance().reset();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMedia();
                                updateEmptyState();
                            }
                        });
                    }
                });
                loadMediaRefactorThread.start();
            }
        });

        // Single-image mode keeps its one parsed item instead of the scanned list.
        if (!isSingleImage) {
            mediaItems.clear();
            mediaItems.addAll(AlbumDataManager.getInstance().getCurrentItems());
        }

        GridViewAdapter gridAdapter = new GridViewAdapter(mediaItems);
        imageGrid.setAdapter(gridAdapter);

        imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // A long press clears any old selection and enters edit mode without selecting the
                // pressed cell.
                selectedItems.clear();
                enterEditMode();
                return true;
            }
        });

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(view, position);
            }
        });

        if (mediaType == 1) {
            DownloadingFmStat.reportAlbumActionWithCount((byte) 1, mediaItems.size());
        }

        setupFolderGrid();
    }

    /**
     * In edit mode the click toggles the cell's checkbox, whose tag holds the item. Otherwise
     * videos play, or are returned in upload mode, and images open the pager at that position.
     */
    private void handleItemClick(View view, int position) {
        boolean isVideo = (getMediaType() == 2);
        if (viewState == STATE_EDIT) {
            View checkBox;
            if (isVideo) {
                checkBox = view.findViewById(R.id.private_video_checkbox);
            } else {
                checkBox = view.findViewById(R.id.album_checkbox);
            }
            toggleSelectedView(checkBox);
            updateSelectionUi();
        } else {
            if (isVideo) {
                if (isUploadMode) {
                    // 返回给Uri结果
                    returnResult(position);
                } else {
                    openItem(position, 1);
                }
            } else {
                openPager(position);
            }
        }
    }

    private void returnResult(int index) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("file://"
                + ImageUtils.queryDataPath(
                        this,
                        Uri.parse(mediaItems.get(index).getFilePath()))));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Videos test mediaItems directly, while images test the grid's count, which reads the same
     * list through its adapter. With no grid adapter bound, getCount is 0 and the image
     * placeholder shows.
     */
    private void updateEmptyState() {
		boolean isVideo = (getMediaType() == 2);
        updateEditButton(isVideo);
        if (isVideo) {
            defaultVideoView.setVisibility(mediaItems.size() == 0 ? View.VISIBLE : View.GONE);
            defaultImageView.setVisibility(View.GONE);
        } else {
            defaultImageView.setVisibility(imageGrid.getCount() == 0 ? View.VISIBLE : View.GONE);
            defaultVideoView.setVisibility(View.GONE);
        }
    }

    /**
     * Greys and disables the edit button when there is nothing to edit, using the same count
     * source as updateEmptyState.
     */
    private void updateEditButton(boolean isVideo) {
        if (isVideo) {
            editButton.setTextColor(getResources().getColor(
                    mediaItems.size() == 0 ? R.color.private_album_icon_unusable_color
                            : R.color.private_album_icon_color));
            editButton.setClickable(mediaItems.size() == 0 ? false : true);
        } else {
            editButton.setTextColor(getResources().getColor(
                    imageGrid.getCount() == 0 ? R.color.private_album_icon_unusable_color
                            : R.color.private_album_icon_color));
            editButton.setClickable(imageGrid.getCount() == 0 ? false : true);
        }
    }

    /**
     * Takes the count and item from the bound adapter, then finds the file path by querying the
     * DATA column of the item's content URI through the application context. An empty cursor does
     * nothing. Videos go to the player with source 1; other files go to DownloadOpenHelper with
     * the caller's menu selector.
     */
    private void openItem(final int position, int whichMenu) {
        boolean isVideo = (getMediaType() == 2);
        int count;
        ThumbnailInfo item;

        if (isVideo) {
            if (videoList != null && videoList.getAdapter() != null) {
                count = videoList.getAdapter().getItemCount();
                item = ((PrivateVideoAdapter) videoList.getAdapter()).getItem(position);
            } else {
                return;
            }
        } else {
            if (imageGrid != null && imageGrid.getAdapter() != null) {
                count = imageGrid.getAdapter().getCount();
                item = (ThumbnailInfo) imageGrid.getAdapter().getItem(position);
            } else {
                return;
            }
        }

        // item and position may be changed during concurrency, so check it here
        if (count <= position || item == null) {
            return;
        }

        Uri uri = Uri.parse(item.getFilePath());

        // MediaStore.Images.Media.DATA 将会查询到 _data 字段中的 file path 信息.
        String[] columns = new String[] {
                MediaStore.Images.Media.DATA
        };
        // Only the first row is used, and the finally block closes the cursor even if opening the
        // file throws.
        Cursor thisCursor = KApplication.getInstance().getApplicationContext().getContentResolver().query(uri, columns, null, null, null);
        if (thisCursor != null) {
            try {
                if (thisCursor.moveToFirst()) {
                    String path = thisCursor.getString(0);
                    if (isVideo) {
                        playVideo(path, 1);
                    } else {
                        DownloadOpenHelper.openFileAtPath(path, whichMenu);
                    }
                }
            } finally {
                if (thisCursor != null)
                    thisCursor.close();
            }
        }
    }

    private void playVideo(String path, int from) {// 播放视频用原生界面
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse(path), "video/*");
        intent.setComponent(new ComponentName(ColorUtil.getPackageName(), VideoPlayerActivity.class
                .getName()));
        intent.putExtra("EXTRA_VIDEO_SOURCE", from);
        startActivity(intent);
    }

    /**
     * Refills the shared folder list in place and rebuilds the count map, where the camera label
     * maps to 1 and every folder to 2.
     */
    private void loadFolders() {
        folderPaths.clear();
        folderPaths.addAll(AlbumDataManager.getInstance().getFolderNames());

        folderCounts.clear();
        folderCounts.put(getResources().getText(R.string.camera_folder).toString(), 1);
        for (String folder : folderPaths) {
            folderCounts.put(folder, 2);
        }
    }

    /**
     * 删除列表中的项
     * 
     * @param single true - 根据 index 删除一项, false - 删除所有选中项
     */
    private void removeItems(final int index, boolean single) {
        // A single removal ignores an index past the end. Removing the selected items leaves
        // selectedItems unchanged. Only the video adapter is handed the list again; the grid reads
        // mediaItems through its own reference.
        if (single) {
            if (index < mediaItems.size()) {
                mediaItems.remove(index);
            }
        } else {
            mediaItems.removeAll(selectedItems);
        }

        if (videoList.getAdapter() != null) {
            ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems, mediaItems, viewState);
        }
    }

    /**
     * Refills mediaItems and folderPaths in place from AlbumDataManager and notifies every bound
     * adapter, the pager included, so every view that shares these lists redraws. The folder strip
     * is shown or hidden only once a folder adapter exists.
     */
    private void reloadMedia() {
        mediaItems.clear();
        mediaItems.addAll(AlbumDataManager.getInstance().getCurrentItems());

        for (int i = 0; i < mediaItems.size(); i++) {
            ThumbnailInfo info = mediaItems.get(i);
        }

        loadFolders();

        if (mediaType == 2) {
            if (videoList.getAdapter() != null) {
                ((PrivateVideoAdapter) videoList.getAdapter()).
                        setData(selectedItems, mediaItems, viewState);
            }
        } else {
            if (imageGrid.getAdapter() != null) {
                ((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
            }
        }

        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }

        if (folderGrid.getAdapter() != null) {
            if (folderPaths.size() > 0) {
                showFolderBar();
                ((BaseAdapter) folderGrid.getAdapter()).notifyDataSetChanged();
            } else {
                hideFolderBar();
            }
        }
    }

    /**
     * A multi-select toggle. Passing singleSelect as true would drop the other selections first.
     */
    private void toggleSelectedView(View view) {
        updateSelection(view, false);
    }

    /**
     * The view's tag must hold its ThumbnailInfo; an untagged view is ignored. Selecting adds the
     * item, after clearing the list when singleSelect is set, and refreshes the adapter;
     * unselecting removes it. The view's own selected state is flipped last in both cases.
     */
    private void updateSelection(View view, boolean singleSelect) {
        ThumbnailInfo Item = (ThumbnailInfo) view.getTag();

        if (Item == null) {
            return;
        }

        if (view.isSelected()) {
            if (selectedItems.contains(Item)) {
                Log.d(LOGTAG, "unselect " + Item.getFilePath());
                selectedItems.remove(Item);
            }
        } else {
            Log.d(LOGTAG, "select " + Item.getFilePath());
            if (singleSelect) {
                selectedItems.clear();
            }
            selectedItems.add(Item);

            if (mediaType == 2) {
                if (videoList.getAdapter() != null) {
                    ((PrivateVideoAdapter) videoList.getAdapter()).
                            setData(selectedItems, mediaItems, viewState);
                }
            } else {
                if (imageGrid.getAdapter() != null) {
                    ((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
                }
            }
        }

        view.setSelected(!view.isSelected());
    }

    /**
     * The bottom menu is activated whenever anything is selected. With items present, the
     * select-all label and the stored flag follow whether every item is selected, so 5 of 5 shows
     * unselect_all. With no items, the stored flag decides the label. The count reads selected
     * over total, such as 2/5.
     */
    private void updateSelectionUi() {
        // update the bottom menu icon
        if (selectedItems.size() > 0) {
            bottomMenu.setActivated(true);
        } else {
            bottomMenu.setActivated(false);
        }

        if (mediaItems.size() == 0) {
            if (BrowserSettings.getInstance().isAlbumSelectAll()) {
                selectAllButton.setText(getResources().getText(R.string.unselect_all));
            } else {
                selectAllButton.setText(getResources().getText(R.string.select_all));
            }
        } else {
            if (selectedItems.size() == mediaItems.size()) {
                selectAllButton.setText(getResources().getText(R.string.unselect_all));
                BrowserSettings.getInstance().setAlbumSelectAll(true);
            } else {
                selectAllButton.setText(getResources().getText(R.string.select_all));
                BrowserSettings.getInstance().setAlbumSelectAll(false);
            }
        }
        if (mediaType == 2) {
            deleteButton.setText(String.format(
                    getResources().getString(R.string.bottom_delete_item), selectedItems.size()));
        }

        // update the count text
        countText.setText(selectedItems.size() + "/" + mediaItems.size());
    }

    /**
     * Hides the grid and folder strip, paints the background black, and builds a new pager adapter
     * on mediaItems at index, so the label reads index+1 over the list size. The container scales
     * up from 90 percent and fades in from 0.1 over 200 ms around its centre. Upload mode replaces
     * the bottom menu and more icon with an upload button that returns the current page's item.
     */
    private void openPager(int index) {
        viewState = STATE_VIEW_SINGLE_IMAGE;

        titleBar.setVisibility(View.GONE);
        imageGrid.setVisibility(View.GONE);
        gridContainer.setVisibility(View.GONE);
        hideFolderBar();
        backgroundView.setBackgroundColor(getResources().getColor(android.R.color.black));

        viewPager.setAdapter(viewPager.new ImagePagerAdapter(mediaItems));
        viewPager.setCurrentItem(index);
        viewPagerContainer.setVisibility(View.VISIBLE);

        pagerIndexInBottomMenu.setText("" + (index + 1) + "/" + mediaItems.size());

        //动画效果，使GridView在点开图片时的展现更生动
        // set the animation
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9F, 1, 0.9F, 1, viewPagerContainer.getWidth() / 2,
                viewPagerContainer.getHeight() / 2);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alpAnimation = new AlphaAnimation(0.1F, 1);
        alpAnimation.setDuration(200);
        animationSet.addAnimation(alpAnimation);

        viewPagerContainer.startAnimation(animationSet);

        // if upload mode
        if (isUploadMode) {
            pagerBottomMenu.setVisibility(View.GONE);
            pagerIndexInBottomMenu.setVisibility(View.GONE);
            pagerMoreIcon.setVisibility(View.GONE);
            pagerUploadButton.setVisibility(View.VISIBLE);
            pagerUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnResult(viewPager.getCurrentItem());
                }
            });
        }
    }

    /**
     * Reverses openPager: normal state, the album background, the grid and title bar visible
     * again, the folder strip only when folders exist, and a 200 ms shrink and fade-out on the
     * container.
     */
    private void closePager() {
        viewState = STATE_NORMAL;

        backgroundView.setBackgroundColor(getResources().getColor(R.color.private_album_bg));
        viewPagerContainer.setVisibility(View.GONE);
        gridContainer.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.VISIBLE);
        imageGrid.setVisibility(View.VISIBLE);

        if (folderPaths.size() > 0) {
            showFolderBar();
        }

        //动画效果，使GridView在关闭viewPager时的展现更生动
        // set the animation
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.9F, 1, 0.9F, viewPagerContainer.getWidth() / 2,
                viewPagerContainer.getHeight() / 2);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alpAnimation = new AlphaAnimation(1, 0);
        alpAnimation.setDuration(200);
        animationSet.addAnimation(alpAnimation);

        viewPagerContainer.startAnimation(animationSet);
    }

    /**
     * Sets STATE_EDIT before notifying the adapters so they draw checkboxes. It swaps the back,
     * edit and more icons for select-all and done, shows the bottom menu, and for videos starts
     * the delete label at 0. It does not clear selectedItems.
     */
    private void enterEditMode() {
        viewState = STATE_EDIT;
        if (mediaType == 2) {
            if (videoList.getAdapter() != null) {
                ((PrivateVideoAdapter) videoList.getAdapter()).
                        setData(selectedItems, mediaItems, viewState);
            }
        } else {
            if (imageGrid.getAdapter() != null) {
                ((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
            }
        }

        hideFolderBar();

        backButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        moreIcon.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.VISIBLE);
        editDoneButton.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.VISIBLE);
        if (mediaType == 2) {
            deleteButton.setText(String.format(
                    getResources().getString(R.string.bottom_delete_item), 0));
        }

        updateSelectionUi();
    }

    /**
     * Returns to STATE_NORMAL and redraws without checkboxes, restores the title buttons, and
     * hides the edit bars and the confirm mask. selectedItems is kept, so code that runs
     * afterwards still sees the last selection.
     */
    private void exitEditMode() {
        viewState = STATE_NORMAL;
        if (mediaType == 2) {
            if (videoList.getAdapter() != null) {
                ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems, mediaItems, viewState);
            }
        } else {
            if (imageGrid.getAdapter() != null) {
                ((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
            }
        }

        // only show the folder name if folders exist
        if (folderPaths.size() > 0) {
            showFolderBar();
        }

        backButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        moreIcon.setVisibility(View.VISIBLE);
        countText.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        editDoneButton.setVisibility(View.GONE);
        bottomMenu.setVisibility(View.GONE);
        bottomConfirmMenu.setVisibility(View.GONE);
        headerMask.setVisibility(View.GONE);
    }

    /**
     * Each label gets its count in parentheses: 3 folders and 12 items give the folders label
     * followed by (3) and the images label followed by (12).
     */
    private void showFolderBar() {
        folderGrid.setVisibility(View.VISIBLE);
        folderSummaryText.setVisibility(View.VISIBLE);
        folderSummaryText.setText(getResources().getText(R.string.summary_folders) +"(" + folderPaths.size() + ")");
        imageSummaryText.setVisibility(View.VISIBLE);
        imageSummaryText.setText(getResources().getText(R.string.summary_images) + "(" +mediaItems.size() + ")");
        gridDivider.setVisibility(View.VISIBLE);
    }

    private void hideFolderBar() {
        folderGrid.setVisibility(View.GONE);
        folderSummaryText.setVisibility(View.GONE);
        imageSummaryText.setVisibility(View.GONE);
        gridDivider.setVisibility(View.GONE);
    }

	/**
	 * The body is the count-formatted title plus a video or image hint. On result 0 the selection
	 * is copied, so the worker deletes a fixed set even if selectedItems changes meanwhile. Each
	 * file, and any distinct thumbnail, is deleted and AlbumDataManager reset; then on the UI
	 * thread a change event is posted and the list updated, with videos dropping the selected
	 * items in place and images reloading. Any other result just leaves edit mode.
	 */
	private void confirmDeleteSelected() {
        boolean isVideo = (getMediaType() == 2);
        String body = String.format(getResources().
                getString(R.string.bottom_confirm_menu_title), selectedItems.size());
		body += getResources().getString(isVideo ?       //视频非图片
				R.string.bottom_confirm_menu_delete_video_hint :        
				R.string.bottom_confirm_menu_delete_hint);

        SmartDialog dialog = new SmartDialog(this);
        dialog.showByType(1, body,
                new String[] {},
                new String[] {
                        getResources().getString(R.string.bottom_menu_delete),
                        getResources().getString(R.string.private_album_keep)
                });
        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onButtonResult(int resultId, boolean[] isCheck) {
                if (resultId == 0) {
                    DownloadingFmStat.reportAlbumAction((byte) 3);
                    final List<ThumbnailInfo> items = new ArrayList<>();
                    items.addAll(selectedItems);   //图片或视频文件
                    Thread deleteMediasThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (ThumbnailInfo item : items) {
                                ImageUtils.deletePrivateFile(AlbumActivity.this,   //item为图片自身，或者是视频时为视频文件路径
                                        Uri.parse(item.getFilePath()));
												//delete视频缩略图
                                if (item.getThumbUrl() != null && !item.getThumbUrl().equals(item.getFilePath())) {
                                    ImageUtils.deletePrivateFile(AlbumActivity.this, Uri.parse(item.getThumbUrl()));
                                }
                            }
                            AlbumDataManager.getInstance().reset();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
								// need notify system who care the change of the medias
								    RxBus.getInstance().post(new Event(2, mediaType == 2 ? "video" : "pic"));
                                    if (mediaType == 2) {
                                        // 删除选中项，同步更新ui
                                        removeItems(-1, false);
                                        updateEmptyState();
                                        exitEditMode();
                                    } else {
                                        reloadMedia();
                                        updateEmptyState();
                                        exitEditMode();
                                    }
                                }
                            });
                        }
                    });
                    deleteMediasThread.start();
                    // This still runs on the UI thread inside the listener, so the posted update
                    // cannot have run yet and selectedItems.size() is the number being deleted.
                    int deleteCount = BrowserSettings.getInstance().getPrivateAlbumDeleteCount();
                    BrowserSettings.getInstance().setPrivateAlbumDeleteCount(deleteCount + selectedItems.size());
                } else {
                    exitEditMode();
                    // exitEditMode keeps selectedItems, so the size still counts the items the
                    // user chose to keep.
                    int cancleDeleteCount = BrowserSettings.getInstance().getPrivateAlbumDeleteCancelCount();
                    BrowserSettings.getInstance().setPrivateAlbumDeleteCancelCount(cancleDeleteCount + selectedItems.size());
                }
            }
        });
        dialog.safeShow();
    }

    /**
     * Unlike the multi-delete, this works on the UI thread and changes mediaItems and
     * AlbumDataManager directly, without a reset. The index is checked against the current list
     * when the user confirms. If items remain, the pager label and adapter refresh; if a
     * single-image launch loses its only image, the activity finishes; otherwise the pager closes
     * and the grid reloads.
     */
    private void confirmDeleteOne(final int index) {
        boolean isVideo = (getMediaType() == 2);
        String body = String.format(getResources().
                getString(R.string.bottom_confirm_menu_title), 1);
        body += getResources().getString(isVideo ?
				R.string.bottom_confirm_menu_delete_video_hint : 
				R.string.bottom_confirm_menu_delete_hint);

        SmartDialog dialog = new SmartDialog(this);
        dialog.showByType(1, body,
                new String[] {},
                new String[] {
                        getResources().getString(R.string.bottom_menu_delete),
                        getResources().getString(R.string.private_album_keep)
                });
        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onButtonResult(int resultId, boolean[] isCheck) {
                if (resultId == 0) {
                    if (index >= 0 && index < mediaItems.size()) {
                        ThumbnailInfo item = mediaItems.get(index);
                        if (item != null) {
                            ImageUtils.deletePrivateFile(AlbumActivity.this, Uri.parse(item.getFilePath()));
							//delete视频缩略图
                            if (item.getThumbUrl() != null && !item.getThumbUrl().equals(item.getFilePath())) {
                                ImageUtils.deletePrivateFile(AlbumActivity.this, Uri.parse(item.getThumbUrl()));
                            }
                            mediaItems.remove(item);
                            AlbumDataManager.getInstance().removeItem(item);
							// need notify system who care the change of the medias
							RxBus.getInstance().post(new Event(2, mediaType == 2 ? "video" : "pic"));
                        }
                    }
                    bottomConfirmMenu.setVisibility(View.GONE);
                    headerMask.setVisibility(View.GONE);
                    // Example: deleting page 3 of 5 leaves 4 items, and the label pairs the
                    // pager's current item with the new size.
                    if (mediaItems.size() > 0) {
                        pagerIndexInBottomMenu.setText(""
                                + (viewPager.getCurrentItem() + 1) + "/" + mediaItems.size());
                        if (viewPager.getAdapter() != null) {
                            viewPager.getAdapter().notifyDataSetChanged();
                        }
                    } else if (isSingleImage){
                        finish();
                    } else {
                        closePager();
                        reloadMedia();
                        updateEmptyState();
                    }
                    int deleteCount = BrowserSettings.getInstance().getPrivateAlbumDeleteCount();
                    BrowserSettings.getInstance().setPrivateAlbumDeleteCount(deleteCount + 1);
                } else {
                    bottomConfirmMenu.setVisibility(View.GONE);
                    headerMask.setVisibility(View.GONE);
                    int cancleDeleteCount = BrowserSettings.getInstance().getPrivateAlbumDeleteCancelCount();
                    BrowserSettings.getInstance().setPrivateAlbumDeleteCancelCount(cancleDeleteCount + 1);
                }
            }
        });
        dialog.safeShow();
    }

    /**
     * Wraps the shared folderPaths list. Each cell shows the folder name and its item count from
     * AlbumDataManager, which is 0 when the manager returns null.
     */
    public class FolderGridViewAdapter extends BaseAdapter {
        List<String> folderNames;

        public FolderGridViewAdapter(List<String> folderNames) {
            this.folderNames = folderNames;
        }

        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return folderNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.album_folder_item, parent, false);
            }
            String name = folderNames.get(position);
            List<ThumbnailInfo> items = AlbumDataManager.getInstance().getItemsForFolder(name);
            ((TextView) convertView.findViewById(R.id.album_folder_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.album_folder_image_count)).setText(
                    String.valueOf(items == null ? 0 : items.size()));
            return convertView;
        }
    }

    /**
     * Reads the shared mediaItems list, and reads viewState and selectedItems from the activity on
     * each getView, so notifyDataSetChanged is enough to show or hide edit state.
     */
    public class GridViewAdapter extends BaseAdapter {

        List<ThumbnailInfo> adapterItems;

        public GridViewAdapter(List<ThumbnailInfo> adapterItems) {
            this.adapterItems = adapterItems;
        }

        @Override
        public int getCount() {
            return adapterItems.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder vh;
            final ThumbnailInfo item = adapterItems.get(position);
            if (convertView != null && convertView.getTag() != null) {
                vh = (ViewHolder) convertView.getTag();
            } else {
                vh = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.album_image_item, null);
                vh.thumbnail = (ImageView) convertView.findViewById(R.id.album_image);
                vh.playButton = (ImageView) convertView.findViewById(R.id.small_video_play_button);
                vh.checkbox = (RelativeLayout) convertView.findViewById(R.id.album_checkbox);
                vh.durationMask = (RelativeLayout) convertView.findViewById(R.id.album_video_duration_mask);
                vh.durationText = (TextView) convertView.findViewById(R.id.duration_textview);
                convertView.setTag(vh);
            }

            // The checkbox tag holds the item currently bound to this cell. The image is reloaded
            // only when a recycled cell gets a different item, so a plain notify does not restart
            // Glide loads. updateSelection reads this same tag.
            ThumbnailInfo boundItem = (ThumbnailInfo) vh.checkbox.getTag();
            if (boundItem == null || !boundItem.equals(item)) {
                vh.checkbox.setTag(item);
                if (item != null) {
                    try {
                        // Type 1 loads the image file itself as a bitmap. Type 2 loads its
                        // thumbnail URL and shows the duration mask, setting the duration text
                        // only when it is not -1.
                        if (item.getType() == 1) {
							//使用glide框架显示GridView中的图片
                            com.bumptech.glide.Glide.with(activityContext).load(item.getFilePath()).
                                asBitmap().centerCrop().placeholder(R.drawable.image_small).error(R.drawable.image_small).into(vh.thumbnail);
                            vh.playButton.setVisibility(View.GONE);
                            vh.durationMask.setVisibility(View.GONE);
                        } else if (item.getType() == 2) {
							//使用glide框架显示GridView中的视频缩略图
                            com.bumptech.glide.Glide.with(activityContext).load(item.getThumbUrl()).
                                centerCrop().placeholder(R.drawable.video_small).error(R.drawable.video_small).crossFade().into(vh.thumbnail);
                            int durtion = item.getDuration();
                            if (durtion != -1) {
                                vh.durationText.setText(formatDuration(durtion).toString());
                            }
                            vh.durationMask.setVisibility(View.VISIBLE);
                        }
                    } catch (java.lang.IllegalStateException e) {
                        Log.w(LOGTAG, "displayImage() is called after ImageLoader was destroyed");
                    }
                } 
            }

            // The checkbox state is set again on every call: it matches selectedItems in edit mode
            // and is hidden otherwise.
            if (viewState == STATE_EDIT) {
                vh.checkbox.setVisibility(View.VISIBLE);
                if (selectedItems.contains(item)) {
                    vh.checkbox.setSelected(true);
                } else {
                    vh.checkbox.setSelected(false);
                }
            } else {
                vh.checkbox.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Stored as the cell's tag, so each cell's child views are looked up only once, when it is
         * inflated.
         */
        private class ViewHolder {
            ImageView thumbnail;
            ImageView playButton;
            RelativeLayout checkbox;
            RelativeLayout durationMask;
            TextView durationText;
        }
    }

}
