/*
 * Drives the browser's main screen: it implements the activity-controller callbacks for lifecycle,
 * keys, touch, menus and activity results, and turns them into changes to tabs, the home page, the
 * address bar and full screen. Start-up runs in a set order: the constructor sets the content view
 * and blocks input, onCreate calls initUI, finishInitUI inflates the main content and starts the
 * tab restore, and postInit sets initialized. Before postInit, intents wait in pendingIntent
 * instead of being opened. User actions become numbered commands in executeCommand, where each
 * registered Command.Filter may intercept them; any page opens through loadUrl, openTab, command
 * 8, handleOpenTab and then openHomeTab or openWebTab. The activity, root view and web view holder
 * are static and shared by every controller instance, and the nested FullScreenContainer carries a
 * page's full-screen custom view on the decor view until hideCustomView removes it.
 */
package com.galvano.browser;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.dralelix.crash.CrashReporter;
import com.privacy.fast.xpdownloader.R;
import com.galvano.log.DebugLog;
import com.galvano.browser.android.provider.BrowserProvider;
import com.galvano.browser.app.lifecycle.AppActivityTracker;
import com.galvano.browser.clear.ClearDataDialog;
import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.content.widget.infobar.InfoBarManager;
import com.galvano.browser.core.glue.GlueInitializer;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.core.glue.SessionRestorer;
import com.galvano.browser.core.glue.TabCacheScheduler;
import com.galvano.browser.core.kandroidwebview.WebViewManager;
import com.galvano.browser.data_manage.provider.quick_access.HomeNavAppPromotionUtil;
import com.galvano.browser.downloadstat.HomepageOperationStats;
import com.galvano.browser.downloadstat.HomepageStats;
import com.galvano.browser.downloadstat.OldUserGuideStats;
import com.galvano.browser.downloadstat.SearchStats;
import com.galvano.browser.downloadstat.SplashScreenStats;
import com.galvano.browser.downloadstat.StatsEventF;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.entity.UrlPatterns;
import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.env.DeviceEnvironment;
import com.galvano.browser.env.LanguageCountry;
import com.galvano.browser.event.CacheEvent;
import com.galvano.browser.event.CookieEvent;
import com.galvano.browser.event.HistoryEvent;
import com.galvano.browser.event.LocationEvent;
import com.galvano.browser.home.HomeScreenShotLoadManager;
import com.galvano.browser.home.cache.DiskCache;
import com.galvano.browser.home.data.HomeIndex;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.home.view.HomeView;
import com.galvano.browser.home.view.HomeViewBase;
import com.galvano.browser.http.NetworkStateObserver;
import com.galvano.browser.launch.LaunchManager;
import com.galvano.browser.launch.LaunchState;
import com.galvano.browser.local.LocaleChangedReceiver;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IHistory;
import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.notification.SearchNotification;
import com.galvano.browser.peripheral_logic.frequently_visit_remind.FrequentlyVisitRemind;
import com.galvano.browser.privatealbum.utils.AlbumDataManager;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Favorites;
import com.galvano.browser.screen.FavoritesFactory;
import com.galvano.browser.screen.FullScreenStatus;
import com.galvano.browser.screen.controller.HomeMoreController;
import com.galvano.browser.screen.controller.IActivityController;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.tabswitch.TabSwitchHelper;
import com.galvano.browser.tabswitch.TabSwitchManager;
import com.galvano.browser.searchstyle.ThemeColors;
import com.galvano.browser.ui.BrowserMainView;
import com.galvano.browser.ui.BrowserRootView;
import com.galvano.browser.ui.KAndroidWebViewHolder;
import com.galvano.browser.ui.animation.HWSwitchAnimation;
import com.galvano.browser.ui.animation.OpenInBackgroundAnimation;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.ui.widget.ToastHelper;
import com.galvano.browser.utils.AppLaunchUtil;
import com.galvano.browser.utils.BackupUtil;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.browser.utils.DensityUtil;
import com.galvano.browser.utils.DomainUtil;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.PrefsHelper;
import com.galvano.browser.utils.ReportScheduler;
import com.galvano.browser.utils.ScreenshotUtil;
import com.galvano.browser.utils.StatusBarUtil;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.UrlUtil;
import com.galvano.browser.view.download.DownloadDoneView;
import com.galvano.browser.view.fivestar.FiveStarView;
import com.galvano.browser.view.home.HomePanel;
import com.galvano.browser.view.impl.AddressBar;
import com.galvano.browser.view.impl.FileChooserView;
import com.galvano.browser.view.impl.FullScreenTool;
import com.galvano.browser.view.impl.ShareUtil;
import com.galvano.browser.view.impl.SmartAddressBarPopup;
import com.galvano.browser.view.impl.SmartInputPage;
import com.galvano.browser.webdata.TabsSnapshot;
import com.galvano.browser.widget.SearchWidget;
import com.galvano.file.FileHelper;
import com.galvano.download_refactor.Base64Downloader;
import com.galvano.download_refactor.DownloadCheckTask;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadManagerImp;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.Request;
import com.galvano.download_refactor.handler.DownloadHandler;
import com.galvano.toolkit.RequestPermission;
import com.galvano.toolkit.ToolkitActivity;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kk.cc.antivirus.privatebrowsing.adblock.PBAdBlocker;
import kk.cc.antivirus.privatebrowsing.engine.PrivateBrowsingEngine;

import org.chromium.base.ThreadUtils;

/**
 * Controller of the browser's main view: it handles tabs, the home page, the address bar
 * and the user's actions, and changes the state of the WebViews and the UI accordingly.
 */
@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener,
        FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate {
    /**
     * Package name checked by shouldShowXpDownloader and handed to AppLaunchUtil.launchOrInstall
     * from the menu; the menu entry appears only while this package has no launch intent.
     */
    public static String xpDownloaderPackage = "com.privacy.fast.xpdownloader";
    public static String downloadActivityClass = "com.galvano.toolkit.download.DownloadActivity";
    public static int downloaderTypeApp = 1;
    public static int downloaderTypeActivity = 2;
    /**
     * Static, so it is shared by every controller instance and outlives any one of them;
     * initContentView sets it right after setContentView, and almost every view lookup in this
     * class goes through it.
     */
    private static BrowserRootView rootView;
    /**
     * Static holder of the tab web views: attachTab adds a tab's view, detachTab removes it, and
     * its visibility tells whether a web page or the home panel is showing.
     */
    private static ViewGroup webViewHolder;
    /**
     * Window in milliseconds used by checkVideoPlayTime; a full-screen video closed within this
     * time of being shown passes its page url to the control panel.
     */
    private static int maxVideoCheckTime = 1000;
    /**
     * Read from the settings in postInit and kept current afterwards by notificationListener
     * whenever the fraud_prevention setting changes.
     */
    private static boolean fraudPrevention;
    /**
     * Set by the constructor and returned by getContext and getActivity; a later controller
     * replaces it for all code that reads the static field.
     */
    private static Activity sActivity;
    /**
     * One params object shared by the smart input popup, the full-screen container and the views
     * inside it; this class only passes it to addView and never changes it.
     */
    private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * While true, dispatchKeyEvent and the other dispatch methods consume every event;
     * setInputBlocked is the only writer.
     */
    private boolean inputBlocked;
    /**
     * Last known connectivity; onNetworkToggle ignores repeated values, and onPageStarted tells
     * each new page when this is false.
     */
    private boolean networkAvailable;
    /**
     * Makes initIconDatabase open the icon database only once, on the first web tab that is
     * opened.
     */
    private boolean iconDatabaseInitialized;
    private AddressBar addressBar;
    private SmartInputPage smartInputPage;
    private OpenInBackgroundAnimation openInBackgroundAnimation;
    private HWSwitchAnimation switchAnimation;
    /**
     * Bookmark state of the current page from the last answer to checkBookmark;
     * updateFavoriteState returns it.
     */
    private boolean favorite;
    /**
     * Last bookmark list from home data or updateBookmarks; switchToHomePage hands it to the home
     * panel on every switch to the home page.
     */
    private Vector<BookmarkItem> bookmarkItems;
    private HomePanel homePanel;
    private TabSwitchHelper tabSwitchHelper;
    private FullScreenContainer fullScreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation requested before a custom view set its own; hideCustomView restores it.
     */
    private int savedOrientation;
    private View videoLoadingView;
    /**
     * Highest tab count handleOpenTab has seen; it only grows.
     */
    private int maxTabCount;
    /**
     * Set after a shortcut is created so that the next configuration change is passed once to
     * ScreenshotUtil.
     */
    private boolean sendToDeskPending;
    private PrivateBrowsingEngine privateBrowsingEngine;
    /**
     * Whether the saved home screenshot stands in for the UI at start; together with
     * restoredFromState and dataLoadingShown it chooses the deferred LaunchManager path in initUI.
     */
    private boolean showScreenshot;
    private ChangePageFontSizeCallBack changePageFontSizeCallBack;
    private View guideView;
    private View addressBarMask;
    private DownloadDoneView downloadDoneView;
    private FiveStarView fiveStarView;
    /**
     * True from onPageProgress until onPageFinished.
     */
    private boolean pageLoading;
    /**
     * Pause of the current tab that showTabSwitcher posts 300 ms ahead; runPendingTabSwitchTask
     * runs it early, and the runnable clears this field when it runs.
     */
    private Runnable pendingTabSwitchTask;
    /**
     * Time in milliseconds at which the current custom view was shown; checkVideoPlayTime measures
     * the viewing time from it.
     */
    private long customViewShownTime;
    private InputMethodManager inputMethodManager;
    /**
     * First half of the press-back-twice quit in confirmQuit; a passing touch and onPause clear
     * it, so the two presses must come one after the other.
     */
    private boolean backPressedOnce;
    /**
     * Set by finishBrowser; onDestroy then closes the provider databases and kills the process.
     */
    private boolean killOnDestroy;
    /**
     * Created on first use by saveTabs or setTabCacheForeground, whichever runs first.
     */
    private TabCacheScheduler tabCacheScheduler;
    private BrowserMainView browserMainView;
    private ClipboardManager clipboardManager;
    /**
     * Replaced on every initHomeView, which calls onDestroy on the previous one before inflating a
     * new one.
     */
    private HomeViewBase homeView;
    private View exitAnimationContainer;
    private LottieAnimationView exitAnimationView;
    private View actionBarBackground;
    private PBAdBlocker adBlocker;

    /**
     * Pending download request. requestDownload and requestImageDownload fill these fields, and
     * startPendingDownload and startImageDownload read only them, so a download can start after a
     * storage permission prompt without its original arguments.
     */
    public String downloadType;
    public String downloadCookie;
    public String downloadUrl;
    public String downloadUserAgent;
    public String downloadMimeType;
    public String downloadContentDisposition;
    public long downloadContentLength;
    public String downloadReferer;

    private final int baseDelay = 1000;
    /**
     * Added as the first command filter in the constructor, so executeCommand asks it before this
     * controller's own filter.
     */
    FullScreenStatus fullScreenStatus = null;
    /**
     * Filters asked in insertion order by executeCommand.
     */
    private ArrayList<Command.Filter> commandFilters = new ArrayList<>();
    private String pageSource = "0";
    /**
     * Set by postInit. Before that, onNewIntent parks intents, dispatchTouchEvent swallows touches
     * and onResume stops early.
     */
    private boolean initialized = false;
    /**
     * True when the activity was created again with a saved state bundle; it rules out the data
     * loading view, the launcher-deferred start and the parking of the launch intent.
     */
    private boolean restoredFromState = false;
    private SessionRestorer sessionRestorer = null;
    /**
     * False until restoreTabsAsync has finished or been skipped; until then handleViewIntent parks
     * view intents in pendingIntent.
     */
    private boolean tabsRestored = false;
    /**
     * Starts true. handlePendingIntent sets it to false, and the second half of onPause (session
     * save, listener removal) runs only while it is false, so that half runs once per resumed
     * period.
     */
    private boolean paused = true;
    /**
     * An intent kept until the controller can open it: stored by onNewIntent before start-up, by
     * handleViewIntent before tabs are restored, or by handleLaunchIntent when tab restore is on.
     */
    private Intent pendingIntent = null;
    /**
     * True while the home data loading layout covers the root view; removeDataLoadingView removes
     * it and unblocks input.
     */
    private boolean dataLoadingShown = false;
    private FrequentlyVisitRemind frequentlyVisitRemind = new FrequentlyVisitRemind();
    public boolean firstLaunch = true;
    /**
     * Set once onNewIntent has handled a notification-bar search, so onResume stops starting the
     * activity again for that action.
     */
    private boolean notificationSearchHandled = false;
    /**
     * Reported rounded to a whole number in the browsing-time analytics.
     */
    private float scrollDistance = 0.0F;
    /**
     * Start in milliseconds of the current browsing period; onResume and switchToHomePage reset
     * it, and loadUrl and onShowTabs derive the browsing_time seconds from it.
     */
    private long browseStartTime = 0L;
    /**
     * Set to 1 in onCreate, to 3 when back or home goes to the home page with animation, and to 4
     * on the other home switches.
     */
    public byte pageState = 4;
    /**
     * Empty array used only as the monitor shared by showGuideView and removeGuideView.
     */
    private byte[] guideLock = new byte[0];
    /**
     * True between showCustomView accepting a view and hideCustomView.
     */
    private boolean customViewShowing = false;
    /**
     * Makes the once-only part of initDeferred run a single time.
     */
    private boolean deferredInitDone = false;

    NotificationService.Listener notificationListener = new NotificationService.Listener() {
        @Override
        public void notify(int id, Object sender, Object param) {
            // Only the fraud_prevention setting matters here; param carries its new Boolean value
            // and is cast directly.
            if (id == NotificationService.TYPE_SETTING_CHANGED && "fraud_prevention".equals(String.valueOf(sender))) {
                fraudPrevention = (Boolean) param;
            }
        }
    };

    /**
     * Main-looper handler for the controller's delayed work: guide removal, input unblocking, exit
     * animation cleanup and tab pauses are posted to it, and it handles the three message kinds
     * below.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101: {
                    // one url of the adblock test list
                    DebugLog.d("TEST_WEB", "load test web url:" + msg.obj);
                    // Messages 101 are queued by loadTestingWebs, one per line of the test list,
                    // each with its own delay.
                    loadUrl(new LoadRequest((String) msg.obj), 4, 1);
                    break;
                }
                case 102: {
                    // Message 102 carries a context-menu choice: arg1 is the menu string id, the
                    // bundle holds the url, and obj maps "_web_view_" to the web view the menu
                    // came from.
                    String url = msg.getData().getString("url");
                    if (url != null && url.length() != 0) {
                        KWebView view = (KWebView) ((HashMap) msg.obj).get("_web_view_");
                        // A choice made on a web view that is no longer current is dropped, so the
                        // action never applies to another tab's page.
                        if (getCurrentWebView() != view) {
                            break;
                        }
                        switch (msg.arg1) {
                            case R.string.contextmenu_copypiclink:
                                ClipboardUtil.copyText(sActivity, url);
                                break;
                            case R.string.contextmenu_open_in_incognito_tab:
                            case R.string.contextmenu_openpiclink_incognito_newtab:
                                openInIncognitoTab(url);
                                break;
                            case R.string.contextmenu_openpic_back:
                            case R.string.contextmenu_openpiclink_incognito_back:
                                openInBackground(url);
                                break;
                            case R.string.contextmenu_openpiclink_newtab:
                                openUrlInNewTab(url, false);
                                break;
                            case R.string.contextmenu_share:
                                if (sActivity != null) {
                                    ShareUtil.share(sActivity, url, null, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 103: {
                    // Message 103 carries a Boolean: true shows the download-done view, false asks
                    // the download manager to schedule its message after 2000 ms.
                    boolean isSuccess = (Boolean) msg.obj;
                    if (isSuccess) {
                        downloadDoneView.setRootVisible(isSuccess);
                        break;
                    }
                    DownloadManagerImp manager = DownloadService.getInstance().downloadManager;
                    manager.scheduleMessage(2000L);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Url of the current tab saved by onGoBack before going back; cleared when going home or when
     * back leaves the tab's history.
     */
    private String savedUrl = "";
    private String savedRealUrl = "";
    public int pendingIndex = -1;
    /**
     * The posted replay of pendingIntent, kept so that onDestroy and openLaunchIntent can cancel
     * it before it runs.
     */
    private IntentRunnable pendingIntentRunnable = null;

    private NetworkStateObserver.NetworkStateListener networkStateListener = new NetworkStateObserver.NetworkStateListener() {
        @Override
        public void onNetworkStateChanged(NetworkInfo info) {
            // A null NetworkInfo is ignored and leaves networkAvailable as it was.
            if (info != null) {
                boolean available = info.isAvailable();
                onNetworkToggle(available);
                Logger.d("MainController", "onNetworkToggle:" + available);
            }
        }
    };

    /**
     * setInputBlocked posts this one second after every call.
     */
    Runnable unblockInputRunnable = new Runnable() {
        @Override
        public void run() {
            setInputBlocked(false);
        }
    };

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Every primary clip change is forwarded with the text/xp.copy type; onResume adds
            // this listener and onPause removes it.
            ClipboardUtil.onPrimaryClipChanged(getContext(), null, "text/xp.copy");
        }
    };

    /**
     * Set by initDeferred from the remote ad block availability; isAdBlockActive also needs the
     * user setting.
     */
    private boolean adBlockEnabled = false;
    private BroadcastReceiver downloadReceiver;
    /**
     * Static, so one locale and time zone receiver serves the whole process.
     */
    private static LocaleChangedReceiver localeChangedReceiver;
    /**
     * Default gap of 8000 ms between test loads; a debug property given in seconds can replace it.
     */
    private int testWebInterval = 8000;
    /**
     * Makes removeGuideView unregister the close-dialogs receiver at most once per showGuideView.
     */
    private boolean receiverUnregistered = false;

    /**
     * Records the guide being left with the home key.
     */
    private final BroadcastReceiver closeSystemDialogsReceiver = new BroadcastReceiver() {
        final String reasonKey = "reason";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reason extra tells the home key apart from other dialog closes; the guide itself
            // stays on screen and only a stats event is logged.
            if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null && reason.equals(homeKeyReason) && guideView != null && guideView.isShown()) {
                    OldUserGuideStats.logOldUserGuide(5);
                }
            }
        }
    };

    private Runnable removeGuideRunnable = new Runnable() {
        @Override
        public void run() {
            // Logged as a timeout only while the guide is still showing; removeGuideView runs in
            // either case.
            if (guideView != null && guideView.isShown()) {
                OldUserGuideStats.logOldUserGuide(6);
            }
            removeGuideView();
        }
    };

    private BrowserSettings settings;
    private IHistory history;
    private MenuHandler menuHandler;
    private DownloadHandler downloadHandler;
    private KTabController tabController;
    private int actionBarHeight;
    FullScreenTool fullScreenTool;
    /**
     * Whether the current launch came from a home screen shortcut; set in the constructor and
     * again by onNewIntent, and reported as source 2 in the browsing analytics.
     */
    private boolean fromShortcut;
    private InfoBarManager infoBarManager;
    /**
     * Set by onPause when a current tab was paused; onResume clears it after resuming that tab,
     * and otherwise handleOpenTab resumes the next tab it opens.
     */
    private boolean needsTabResume;
    private EventBus eventBus;

    public MainController(Activity activity, Bundle savedInstanceState) {
        // Comes first because getContext, FavoritesFactory.get and initContentView all read the
        // static activity.
        MainController.sActivity = activity;
        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        // Separately from this flag, dispatchTouchEvent swallows touches until postInit has set
        // initialized.
        setInputBlocked(true);
        settings = BrowserSettings.getInstance();
        history = BrowserApp.getInstance().getDataManager().getHistory();
        BrowserSettings.getInstance().setController(this);
        menuHandler = new MenuHandler(this);
        downloadHandler = new DownloadHandler(this);
        // The tab controller reports back to this object as both delegate and tab action listener,
        // so attachTab, onTabGoBack and its other callbacks land in this class.
        tabController = new KTabController(this);
        tabController.setDelegate(this);
        tabController.setTabActionListener(this);
        TabSwitchManager.getInstance().init(tabController, activity);
        FavoritesFactory.get(getContext()).setTabController(tabController);

        // Resolves the theme's action bar height to pixels; inflateMainContent sizes the action
        // bar background with it and onActionModeStarted moves the input page down by it.
        TypedValue temp = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, temp, true);
        actionBarHeight = TypedValue.complexToDimensionPixelSize(temp.data, activity.getResources().getDisplayMetrics());

        // Order matters: fullScreenStatus is added as a filter before this controller, so it sees
        // each command first and can swallow it before this controller's own filter runs.
        fullScreenTool = new FullScreenTool(sActivity, this);
        fullScreenStatus = new FullScreenStatus(this);
        fullScreenStatus.addObserver(this);
        fullScreenTool.register(fullScreenStatus);
        addCommandFilter(fullScreenStatus);
        addCommandFilter(this);

        firstLaunch = AppEnvironment.isFirstLaunch();

        fromShortcut = isFromShortcut();
        // Needs fromShortcut from the line above, because the screenshot decision in
        // initContentView depends on it.
        initContentView();

        NetworkStateObserver.register(sActivity.getApplicationContext());
        // The state at start; onNetworkToggle follows the changes.
        networkAvailable = NetworkStateObserver.isNetworkAvailable(sActivity);
        infoBarManager = new InfoBarManager(this, tabController);
        needsTabResume = false;

        // With the notification search setting on, the search notification is posted at every
        // construction.
        if (settings.isNotificationSearch()) {
            SearchNotification.showSearchNotification();
        }

        // A bus of this controller's own rather than the default instance; getEventBus hands it to
        // other code, and onPause, onResume, exitBrowser and initDeferred post events on it.
        eventBus = new EventBus();

        // Reported only once
        if (AppEnvironment.needsInitialReport()) {
            // The search report is sent only with the notification search on, but the one-time
            // flag is set in either case.
            if (BrowserSettings.getInstance().isNotificationSearch()) {
                HashMap<String, String> searchMaps = new HashMap<String, String>();
                searchMaps.put("action", "1");
                searchMaps.put("engine", "0");
                Analytics.report("xpbrowser_browsing_search", searchMaps, true);
            }
            AppEnvironment.setInitialReported();
        }
    }

    public void startPendingDownload() {
        // Dispatches on the type stored by requestDownload; any other type does nothing.
        if (downloadType.equals("sniffer")) {
            // A sniffer download passes a bare request for the url and lets DownloadCheckTask take
            // the other stored fields as arguments.
            new DownloadCheckTask(
                    RequestPermission.hostActivity,
                    new Request(Uri.parse(downloadUrl)), downloadUrl, downloadUserAgent, downloadContentDisposition,
                    downloadContentLength, null, true, 0, null).checkAndDownload(1);
        } else if (downloadType.equals("base64_image")) {
            Base64Downloader.download(downloadUrl, downloadUserAgent, downloadReferer);
        } else if (downloadType.equals("others")) {
            // Request throws IllegalArgumentException for a url it cannot download; the user then
            // sees a toast and nothing is queued.
            Uri uri = Uri.parse(downloadUrl);
            Request request;
            try {
                request = new Request(uri);
            } catch (IllegalArgumentException e) {
                Toast.makeText(BrowserActivity.getInstance(), "Can only download \"http\" or \"https\" URLs.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The stored cookie, user agent and referer become request headers; the referer is
            // also set on the request itself before the check task runs.
            request.requestMediaScan();
            request.addHeader("cookie", downloadCookie);
            request.addHeader("User-Agent", downloadUserAgent);
            request.addHeader("Referer", downloadReferer);
            request.setReferer(downloadReferer);
            request.setVisibility(1);
            request.setMimeType(downloadMimeType);
            new DownloadCheckTask(RequestPermission.hostActivity, request,
                    downloadUrl, downloadUserAgent, downloadContentDisposition, downloadContentLength, null, true, 0, null).checkAndDownload(1);
        }
    }

    public void requestDownload(Activity activity, String downloader, String cookie, String url, String userAgent, String mimetype, String contentDisposition, long contentLength, String referrer) {
        // Stored first, because on the permission path startPendingDownload later reads these
        // fields instead of the arguments.
        downloadType = downloader;
        downloadUrl = url;
        downloadCookie = cookie;
        downloadUserAgent = userAgent;
        downloadMimeType = mimetype;
        downloadContentDisposition = contentDisposition;
        downloadContentLength = contentLength;
        downloadReferer = referrer;
        // The pending request code records which action waits on the permission result, and the
        // host activity becomes RequestPermission's static hostActivity that DownloadCheckTask
        // uses.
        RequestPermission.getInstance().setPendingRequestCode(RequestPermission.expandStatusRequestCode);
        RequestPermission.getInstance().setHostActivity(activity);
        boolean hasPermission = RequestPermission.getInstance().checkPermissions(RequestPermission.storagePermissions);
        if (!hasPermission) {
            RequestPermission.getInstance().showPermissionDialog(RequestPermission.storagePermissions);
        } else {
            startPendingDownload();
        }
    }

    /**
     * Whether the current tab shows a web page rather than the home page.
     */
    public boolean isWebPageShown() {
        // False when there is no current tab, so initHomeView keeps the address bar hidden before
        // any tab exists.
        return getCurrentTab() != null && !getCurrentTab().isHomePage();
    }

    /**
     * Returns the tab that is currently displayed.
     */
    public Tab getCurrentTab() {
        // Null before the constructor creates the tab controller; callers null-check the result.
        if (tabController != null) {
            return tabController.getCurrentTab();
        }
        return null;
    }

    public void initHomeView() {
        // Does nothing before initContentView has set the root view.
        if (rootView == null) {
            return;
        }
        setAddressBarVisible(isWebPageShown());
        RelativeLayout home = (RelativeLayout) rootView.findViewById(R.id.home);
        if (home != null) {
            // Clears any margins on the home container before the new home view goes in.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) home.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            home.setLayoutParams(layoutParams);
            // The old home view is removed and destroyed before a new one is inflated, so only one
            // is alive at a time.
            if (home.getChildCount() > 0) {
                home.removeAllViews();
            }
            if (homeView != null) {
                homeView.onDestroy();
            }
            // An inflation failure kills the process outright rather than leaving a home screen
            // without its view.
            try {
                homeView = (HomeView) getActivity().getLayoutInflater().inflate(R.layout.home_view, null);
            } catch (Exception e) {
                DebugLog.e("MainController", "inflate exception and kill self :" + e.toString());
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            home.addView(homeView.getRootView(), 0);
        }
        // homePanel must already exist; createHomePanel creates it before calling this method.
        homePanel.setHomeView(homeView);
        // Asks the app to refresh and then load the home data for the new view.
        BrowserApp.getInstance().refreshHomeData();
        BrowserApp.getInstance().loadHomeData();
    }

    public final Handler getHandler() {
        return this.handler;
    }

    // The tab id DownloadCheckTask reports a download under once mobile data is confirmed.
    public static int stateSecond;

    public void onDownloadStarted(int bar) {
        ToastHelper.showToast(getContext(), R.string.start_downloading);
        // Show rate this app after start download for 5 times
        BrowserSettings settings = BrowserSettings.getInstance();
        // The counter grows with every download start and is not reset here, so from the fifth
        // start onward each start schedules the rating view: counts 4 to 5 show it, and 5 to 6
        // show it again.
        settings.setFiveStarAddressBarVideoDownloadTimes(settings.getFiveStarAddressBarVideoDownloadTimes() + 1);
        if (settings.getFiveStarAddressBarVideoDownloadTimes() >= 5) {
            // Goes through the activity's controller and creates the rating view on first need.
            MainController mainController = BrowserActivity.getInstance().getMainController();
            FiveStarView fiveStarView = mainController.getFiveStarView();
            if (fiveStarView == null) {
                fiveStarView = mainController.createFiveStarView();
            }
            fiveStarView.scheduleShow();
        }
    }

    public FiveStarView getFiveStarView() {
        return fiveStarView;
    }

    public FiveStarView createFiveStarView() {
        // A ViewStub leaves the hierarchy once inflated, so this lookup finds it only on the first
        // call and later calls skip the inflation.
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.five_star_layout);
        if (stub != null) {
            stub.inflate();
        }
        // The FiveStarView wrapper is built once and bound to the inflated container, the close
        // view and the rate button.
        if (fiveStarView == null) {
            fiveStarView = new FiveStarView(this);
            View container = rootView.findViewById(R.id.five_star_container);
            View laterBtn = rootView.findViewById(R.id.five_star_close_view);
            Button rateBtn = (Button) rootView.findViewById(R.id.five_start_guide_rate_5_star);
            fiveStarView.setGuideView(container);
            fiveStarView.setCloseView(laterBtn);
            fiveStarView.setRateButton(rateBtn);
        }
        return fiveStarView;
    }

    /**
     * Handles a click on an item of the toolbar or of the drop-down menu.
     */
    private void onMenuItemClicked(int id) {
        // Gets toolbar icon ids and menu string ids alike through command 21 from onShowMenu,
        // which is why the cases mix drawable and string resources; ids with no case here, such as
        // the disabled forward icon, do nothing.
        HashMap<String, String> dataMap = new HashMap<String, String>();
        switch (id) {
            case R.drawable.kui_toolbar_forward:
                if (getCurrentTab() != null) {
                    getCurrentTab().goForward();
                }
                break;
            // Both home icon states run command 5, so a filter can intercept this like any other
            // home request.
            case R.drawable.kui_toolbar_home:
            case R.drawable.kui_toolbar_home_disabled:
                executeCommand(5, new Object[0]);
                break;
            case R.drawable.main_page_setting_icon:
                ToolkitActivity.start(sActivity, 3, R.layout.setting_activity);
                break;
            // Both bookmark icon states toggle the favorite state of the current page.
            case R.drawable.menu_icon_addbookmark:
            case R.drawable.menu_icon_addbookmark_on:
                FavoritesFactory.get(getContext()).toggleFavorite();
                break;
            case R.string.exit_full_screen:
            case R.string.full_screen:
                toggleFullScreen();
                break;
            case R.string.exit_night_mode:
            case R.string.night_mode: {
                // The report records the state after the toggle: result 1 when night mode is now
                // on, 2 when it is now off.
                toggleNightMode();
                boolean nightMode = BrowserSettings.getInstance().isNightMode();
                dataMap.put("action1", "19");
                dataMap.put("action2", "0");
                dataMap.put("action3", "0");
                dataMap.put("result", nightMode ? "1" : "2");
                Analytics.report("xpbrowser_setting", dataMap);
                break;
            }
            case R.string.menu_clear_usr_data:
                ClearDataDialog.showClearDialog(getContext(), true);
                break;
            case R.string.menu_view_quit:
                quit(true);
                break;
            case R.string.s_label_bookmark:
                ToolkitActivity.start(sActivity, 8, R.layout.bookmark_view);
                break;
            case R.string.s_label_download: {
                // Without storage permission the permission dialog is shown and the download
                // screen is not opened; installRequestCode is recorded as the pending request
                // first.
                RequestPermission.getInstance().setPendingRequestCode(RequestPermission.installRequestCode);
                RequestPermission.getInstance().setHostActivity(BrowserActivity.getInstance());
                boolean hasPermission = RequestPermission.getInstance().checkPermissions(RequestPermission.storagePermissions);
                if (!hasPermission) {
                    RequestPermission.getInstance().showPermissionDialog(RequestPermission.storagePermissions);
                    break;
                }
                BrowserActivity.getInstance().openDownloadActivity();
                break;
            }
            case R.string.send_to_desk:
                sendToDesktop();
                break;
            case R.string.setting_about_our_facebook: {
                // Opens the community page in a new tab and reports action 20.
                openUrlInNewTab("https://social.example/groups/community/", false);
                dataMap.put("action1", "20");
                dataMap.put("action2", "0");
                dataMap.put("action3", "0");
                dataMap.put("result", "0");
                Analytics.report("xpbrowser_setting", dataMap);
                break;
            }
            case R.string.setting_adblock_title: {
                // Opens the ad block screen with source 2.
                Intent intent = new Intent(sActivity, ADBlockActivity.class);
                intent.putExtra(ADBlockActivity.EXTRA_SOURCE, 2);
                sActivity.startActivity(intent);
                break;
            }
            case R.string.share:
                shareCurrentPage();
                break;
            case R.string.switch_desktop_site:
            case R.string.switch_mobile_site:
                switchUserAgentMode();
                break;
            case R.string.xp_downloader:
                AppLaunchUtil.launchOrInstall(sActivity, xpDownloaderPackage, false);
                break;
            default:
                break;
        }
    }

    private boolean shouldShowXpDownloader(Context context, String appName) {
        // Offered only while the package has no launch intent, the store check passes and the
        // remote setting promotes it; getMenuItems and getMenuItemEnabledStates both call this, so
        // their conditional slots always agree.
        return context.getPackageManager().getLaunchIntentForPackage(appName) == null
                && AppLaunchUtil.isGooglePlayAvailable(context) && AppSettings.getInstance().isXpDownloaderPromoted();
    }

    public void toggleNightMode() {
        boolean isNightEnabled = BrowserSettings.getInstance().isNightMode();
        // enabled ends up as the new state and is broadcast with TYPE_NIGHT_MODE after the views
        // and the info bar manager are updated.
        boolean enabled = true;
        if (isNightEnabled) {
            BrowserSettings.getInstance().setNightMode(false);
            applyNightMode(false);
            // Turning night mode off also clears the flag that says it was switched on from the
            // info bar.
            if (BrowserSettings.getInstance().isSwitchNightModeFromInfobar()) {
                BrowserSettings.getInstance().setSwitchNightModeFromInfobar(false);
            }
            enabled = false;
        } else {
            BrowserSettings.getInstance().setNightMode(true);
            applyNightMode(true);
        }
        if (infoBarManager != null) {
            infoBarManager.onNightModeChanged();
        }

        NotificationService.getInstance().post(NotificationService.TYPE_NIGHT_MODE, Boolean.valueOf(enabled), null);
    }

    public void onTabsButtonClicked() {
        // In full screen the tool is shown again here; onTabSwitcherClosed hides it again.
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setHidden(false);
        }
        // Using the tabs button once turns the long-press tip off, which also stops showGuideView
        // from showing the tabs guide again.
        if (BrowserSettings.getInstance().isLongPressCloseTabTips()) {
            BrowserSettings.getInstance().setLongPressCloseTabTips(false);
        }
        toggleTabSwitcher();
    }

    /**
     * Switches all tabs between the desktop and the mobile site.
     */
    public void switchUserAgentMode() {
        if (tabController != null && tabController.getCurrentTab() != null) {
            try {
                // The current tab switches with the address bar url, every other tab with its own
                // url.
                tabController.getCurrentTab().toggleDesktopMode(addressBar.getUrl());
                for (int i = 0; i < tabController.getTabCount(); i++) {
                    if (i != tabController.getCurrentIndex()) {
                        tabController.getTab(i).toggleDesktopMode(tabController.getTab(i).getUrl());
                    }
                }
            } catch (Exception e) {
                // A failure in any tab is logged and ends the loop, so the remaining tabs keep
                // their mode.
                DebugLog.e("MainController", e.toString());
            }
        }
    }

    private void shareCurrentPage() {
        share();

        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("action1", "12");
        dataMap.put("action2", "0");
        dataMap.put("action3", "0");
        dataMap.put("result", "0");
        Analytics.report("xpbrowser_setting", dataMap);
    }

    /**
     * Adds a shortcut of the current page to the desktop.
     */
    private void sendToDesktop() {
        String loading = getActivity().getResources().getText(R.string.title_bar_loading).toString();
        KWebView view = getCurrentWebView();
        if (view != null) {
            String title = view.getTitle();
            String url = view.getUrl();
            // The title gives way to the url when it is empty or still one of the two loading
            // placeholders, so the shortcut never carries a loading label.
            String label = TextUtils.isEmpty(title) || title.equals("__title_bar_loading__") || title.equals(loading)
                    ? url : title;

            ScreenshotUtil.createShortcut(view, getActivity(), label, url);
            // Makes onConfigurationChanged notify ScreenshotUtil once.
            sendToDeskPending = true;

            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("action1", "13");
            dataMap.put("action2", "0");
            dataMap.put("action3", "0");
            dataMap.put("result", "0");
            Analytics.report("xpbrowser_setting", dataMap);
        }
    }

    private void toggleFullScreen() {
        fullScreenStatus.toggleFullScreenSetting();
    }

    private boolean shouldShowDataLoading() {
        boolean show = false;
        // Shown at most once: only on a later launch without saved state while the stored home
        // data version is below 1, and the version is raised to 1 in the same step so later calls
        // return false.
        if (!firstLaunch && !restoredFromState) {
            if (1 > BrowserSettings.getInstance().getCurrentHomeDataVersion()) {
                BrowserSettings.getInstance().setCurrentHomeDataVersion(1);
                show = true;
            }
            return show;
        }
        return false;
    }

    private void initContentView() {
        // The full-screen window flag is set before setContentView so the first layout already
        // uses the full window.
        if (BrowserSettings.getInstance().isFullScreen()) {
            setFullScreenFlag(true);
        }
        try {
            // An inflation failure of the main layout kills the process.
            sActivity.setContentView(R.layout.browser_mainview);
        } catch (Exception e) {
            DebugLog.e("MainController", "inflate browser_mainview exception and kill app " + e.toString());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        rootView = (BrowserRootView) sActivity.findViewById(R.id.root_view);
        // The splash drawable stays as the window background until inflateMainContent clears it.
        sActivity.getWindow().setBackgroundDrawableResource(R.drawable.splash_bg);
        HomeScreenShotLoadManager shotManager = HomeScreenShotLoadManager.getInstance();
        // Skipped for restored states and shortcut launches as HomeScreenShotLoadManager decides;
        // widget and assist searches turn it off below.
        showScreenshot = shotManager.shouldShowScreenshot(sActivity, restoredFromState, fromShortcut);
        if (isIntentAction("com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK", sActivity.getIntent())
                || isIntentAction("android.intent.action.ASSIST", sActivity.getIntent())) {
            // No screenshot for a search from the widget or the assistant
            showScreenshot = false;
        }
        // The data loading view wins over the screenshot, and input is blocked again while it
        // shows.
        if (shouldShowDataLoading()) {
            Logger.i("MainController", "ShowDataLoadingView");
            dataLoadingShown = true;
            sActivity.getLayoutInflater().inflate(R.layout.home_data_loading_layout, rootView);
            setInputBlocked(true);
        } else if (showScreenshot) {
            shotManager.useScreenshot(sActivity, rootView);
        }
    }

    private void inflateMainContent() {
        DebugLog.d("initlog", "inflate browser_mainview_content start");
        try {
            // An inflation failure of the main content kills the process.
            sActivity.getLayoutInflater().inflate(R.layout.browser_mainview_content, rootView, true);
        } catch (Exception e) {
            DebugLog.e("MainController", "inflate browser_mainview_content exception and kill app " + e.toString());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        DebugLog.d("initlog", "inflate browser_mainview_content end");
        browserMainView = (BrowserMainView) rootView.findViewById(R.id.browser_main_view);

        // The address bar starts as a home page bar and gets the tab controller and this
        // controller for its callbacks.
        addressBar = (AddressBar) rootView.findViewById(R.id.address_bar);
        addressBar.setPageKind(PageKind.HomePage, false);
        addressBar.setTabControl(tabController);
        addressBar.setMainController(this);
        addressBarMask = rootView.findViewById(R.id.address_bar_animation_mask);
        fullScreenTool.init();

        webViewHolder = (KAndroidWebViewHolder) rootView.findViewById(R.id.webviewholder);
        // Outside full screen the web views start below the address bar, pushed down by
        // address_height; in full screen they fill the root.
        if (!BrowserSettings.getInstance().isFullScreen()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webViewHolder.getLayoutParams();
            layoutParams.setMargins(0, (int) sActivity.getResources().getDimension(R.dimen.address_height), 0, 0);
            webViewHolder.setLayoutParams(layoutParams);
        }

        // The first animation view gets the same top offset, so pages in the switch animation line
        // up with the web view holder.
        FrameLayout.LayoutParams layoutParamsTemp = (FrameLayout.LayoutParams) rootView.findViewById(R.id.animaiton_view1).getLayoutParams();
        layoutParamsTemp.setMargins(0, (int) sActivity.getResources().getDimension(R.dimen.address_height), 0, 0);
        rootView.findViewById(R.id.animaiton_view1).setLayoutParams(layoutParamsTemp);

        switchAnimation = new HWSwitchAnimation(rootView.findViewById(R.id.animaiton_view1), rootView.findViewById(R.id.animaiton_view2), this, sActivity);
        tabController.setFullScreenTool(fullScreenTool);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // ThemeColors gets 256 in night mode and 0 otherwise; applyNightMode uses the same pair
        // for the address bar mask.
        int theme = BrowserSettings.getInstance().isNightMode() ? 256 : 0;
        // The tab switcher layout is inflated now but left invisible until the switcher is opened.
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.multi_tabs);
        stub.inflate();
        stub.setVisibility(View.INVISIBLE);

        tabSwitchHelper = new TabSwitchHelper();
        tabSwitchHelper.init(this, rootView, browserMainView);
        actionBarBackground = browserMainView.findViewById(R.id.action_bar_background);
        // The action bar background spans the screen width at the resolved action bar height;
        // onActionModeStarted shows it.
        actionBarBackground.setLayoutParams(new FrameLayout.LayoutParams(DensityUtil.getScreenWidth(), actionBarHeight));
        addressBarMask.setBackgroundColor(sActivity.getResources().getColor(ThemeColors.getColorRes(theme, 4)));
        if (KApplication.debugEnabled) {
            KApplication.debugEnabled = false;
        }
        // The splash background is dropped now that the main content covers the window.
        sActivity.getWindow().setBackgroundDrawable(null);
        SplashScreenStats.logSplashScreen(7, false);

        // DownloadDoneView is created only after the downloader layout is in the root.
        sActivity.getLayoutInflater().inflate(R.layout.downloader_mainview_content, rootView, true);
        downloadDoneView = new DownloadDoneView(this);
    }

    public DownloadDoneView getDownloadDoneView() {
        return downloadDoneView;
    }

    private void createHomePanel() {
        // The need-init flag is cleared before the null check, so it is cleared even when the root
        // view is missing.
        BrowserSettings.getInstance().setNeedInitHomeView(false);
        if (rootView == null) {
            return;
        }

        // The home panel is created once and reused by later calls.
        if (homePanel == null) {
            homePanel = new HomePanel(this);
        }
        SearchStats.logSearchFrom((byte) 7, (byte) 2);

        initHomeView();
    }

    private void initIconDatabase() {
        if (!iconDatabaseInitialized) {
            iconDatabaseInitialized = true;
            BrowserApp.getInstance().getCore().getIconDatabase().open(sActivity.getDir("icons", 0).getPath());
        }
    }

    public final AddressBar getAddressBar() {
        return addressBar;
    }

    public KTabController getTabController() {
        return tabController;
    }

    @Override
    public ViewGroup getWebViewHolder() {
        return webViewHolder;
    }

    @SuppressLint("InflateParams")
    public void showSmartInputPage(Bundle savedInstanceState) {
        // No input page over the tab switcher
        if (isTabSwitcherShown()) {
            return;
        }
        // An existing page is updated in place; onClosed clears the field so that the next call
        // inflates a fresh one.
        if (smartInputPage != null) {
            if (smartInputPage instanceof SmartAddressBarPopup) {
                ((SmartAddressBarPopup) smartInputPage).update(savedInstanceState);
            }
            return;
        }

        final SmartAddressBarPopup smartAddressBarPopup = (SmartAddressBarPopup) LayoutInflater.from(getContext())
                .inflate(R.layout.address_bar_layout_popup, null);
        smartInputPage = smartAddressBarPopup;
        smartAddressBarPopup.setActivity(sActivity);
        smartAddressBarPopup.setOnPageStateChangedListener(new SmartInputPage.OnPageStateChangedListener() {
            @Override
            public void onSearch(String word, boolean isIncognito) {
                // Searches made before postInit has run are ignored.
                if (!initialized) {
                    return;
                }
                getAddressBar().collapse();
                setDisplayUrl(word);
                // Marks the next load as typed by the user; loadUrl reads this flag to pick action
                // 5 (typed) or 6 in its search report.
                getContext().getSharedPreferences("is_user_type_to_search", Context.MODE_MULTI_PROCESS)
                        .edit().putBoolean("isUser", true).commit();

                if (isIncognito) {
                    openInIncognitoTab(word);
                } else {
                    loadUrl(new LoadRequest(word), 4, 1);
                }
            }

            @Override
            public void onShow() {
                // The home panel is hidden while the input page covers it.
                if (homePanel != null) {
                    homePanel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onHide() {
                // On hiding, the home panel returns only if the current tab is a home page, and it
                // is refreshed in any case.
                if (isHomePage() && homePanel != null) {
                    homePanel.setVisibility(View.VISIBLE);
                }

                if (smartAddressBarPopup != null) {
                    smartAddressBarPopup.onHidden();
                }

                if (homePanel != null) {
                    homePanel.refresh();
                }
            }

            @Override
            public void onClosed() {
                // Removes the popup from the root only if it is still a child, then clears the
                // field.
                if (rootView.indexOfChild(smartAddressBarPopup) != -1) {
                    rootView.removeView(smartAddressBarPopup);
                }
                smartInputPage = null;
            }
        });
        rootView.addView(smartAddressBarPopup, MATCH_PARENT_PARAMS);
        smartAddressBarPopup.show(savedInstanceState);
    }

    public void startWidgetSearch() {
        // Request code 18 matches the widget search case in onActivityResult.
        SearchWidget.startSearch(sActivity, 18);
    }

    public int[] getToolbarIcons() {
        // Four icons in a fixed order: forward, home, bookmark, settings. Each id comes back to
        // onMenuItemClicked through command 21, and getToolbarEnabledStates uses the same slot
        // order.
        boolean webForward = false, addToBookmark = false, isHomePage = false;
        if (BrowserActivity.getInstance().getMainController().getCurrentTab() != null)
            webForward = BrowserActivity.getInstance().getMainController().getCurrentTab().canGoForward();
        isHomePage = BrowserActivity.getInstance().getMainController().isHomePage();
        addToBookmark = BrowserActivity.getInstance().getMainController().isFavorite();
        // On the home page the bookmark slot shows a dark icon that onMenuItemClicked has no case
        // for.
        return new int[]{webForward ? R.drawable.kui_toolbar_forward : R.drawable.kui_toolbar_forward_disabled,
                isHomePage ? R.drawable.kui_toolbar_home_disabled : R.drawable.kui_toolbar_home,
                isHomePage ? R.drawable.menu_icon_add_bookmark_dark : addToBookmark ? R.drawable.menu_icon_addbookmark_on : R.drawable.menu_icon_addbookmark,
                R.drawable.main_page_setting_icon};
    }

    public boolean[] getToolbarEnabledStates() {
        // Same four slots: forward needs forward history, home and bookmark are off on the home
        // page, settings is always on.
        boolean webForward = false, isHomePage = false;
        if (BrowserActivity.getInstance().getMainController().getCurrentTab() != null)
            webForward = BrowserActivity.getInstance().getMainController().getCurrentTab().canGoForward();
        isHomePage = BrowserActivity.getInstance().getMainController().isHomePage();
        return new boolean[]{webForward, !isHomePage, !isHomePage, true};
    }

    public int[] getMenuItems(boolean isHomePage) {

        // Builds the menu in a fixed order with two conditional entries: with both conditions true
        // the array holds eight ids, with neither six. getMenuItemEnabledStates must add its
        // values under the same conditions and in the same order so the two arrays line up.
        boolean isFullScreen = BrowserSettings.getInstance().isFullScreen();
        boolean isNight = BrowserSettings.getInstance().isNightMode();

        List<Integer> array = new ArrayList<Integer>();

        // Downloader
        array.add(R.string.s_label_download);

        // Collection
        array.add(R.string.s_label_bookmark);

        // FullScreen
        array.add(isFullScreen ? R.string.exit_full_screen : R.string.full_screen);

        // Clear user data
        array.add(R.string.menu_clear_usr_data);

        // Night mode
        array.add(isNight ? R.string.exit_night_mode : R.string.night_mode);

        // ADBlock
        if (AppSettings.getInstance().isAdBlockAvailable())
            array.add(R.string.setting_adblock_title);

        // Xp_Downloader
        if (shouldShowXpDownloader(sActivity, xpDownloaderPackage)) {
            // The downloader entry sits just before the exit entry, which is always last.
            array.add(R.string.xp_downloader);
        }

        // Exit
        array.add(R.string.menu_view_quit);

        // Unboxes the list into the int array that the menu controller takes.
        int[] retArray = new int[array.size()];
        int i = 0;
        for (Integer value : array) {
            retArray[i] = value;
            i++;
        }
        return retArray;
    }

    public boolean[] getMenuItemEnabledStates(boolean isHomePage) {

        // Every entry is enabled; the list exists only to match getMenuItems entry for entry,
        // including both conditional slots.
        List<Boolean> array = new ArrayList<Boolean>();

        // Downloader
        array.add(true);

        // Collection
        array.add(true);

        // FullScreen
        array.add(true);

        // Clear user data
        array.add(true);

        // Night mode
        array.add(true);

        // ADBlock
        if (AppSettings.getInstance().isAdBlockAvailable())
            array.add(true);

        // Xp_Downloader
        if (shouldShowXpDownloader(sActivity, xpDownloaderPackage)) {
            array.add(true);
        }

        // Exit
        array.add(true);

        boolean[] retArray = new boolean[array.size()];
        int i = 0;
        for (Boolean value : array) {
            retArray[i] = value;
            i++;
        }
        return retArray;
    }

    public boolean isHomePage() {
        // False until the tab controller exists, and false when there is no current tab.
        if (tabController == null) {
            return false;
        }
        return isHomeTab(tabController.getCurrentTab());
    }

    public Activity getActivity() {
        return sActivity;
    }

    public KWebView getCurrentWebView() {
        // Reads the tab controller without a null check; the constructor always sets it.
        return tabController.getCurrentWebView();
    }

    public void showOpenInBackgroundAnimation(String data) {
        // The animation stub is inflated on first use and the wrapper reused afterwards.
        if (openInBackgroundAnimation == null) {
            View inflate = ((ViewStub) rootView.findViewById(R.id.open_inbackground_stub)).inflate();
            openInBackgroundAnimation = new OpenInBackgroundAnimation(inflate);
        }

        openInBackgroundAnimation.show(null, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent param) {
        // MENU and BACK are consumed on key down and tracked, so onKeyUp can act on the matching
        // up event; any other key returns false without tracking.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                ret = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                BackupUtil.backup(null, "", "");
                ret = true;
                break;
            default:
                return ret;
        }
        param.startTracking();
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent param) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // An up event that was not tracked or was canceled does nothing.
                if (param.isTracking() && !param.isCanceled()) {
                    onMenuKey();
                    ret = true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (param.isTracking() && !param.isCanceled()) {
                    onBackKey();
                    ret = true;
                }
                break;
        }
        return ret;
    }

    public void openInBackground(String url) {
        // Loads the url through loadUrl with this method's flags, then plays the
        // open-in-background animation.
        loadUrl(new LoadRequest(url), -1610547200, 0);
        showOpenInBackgroundAnimation(null);
    }

    public void setNetworkAvailable(boolean pageInitiated) {
        // Only the front web view is told; onPageStarted tells each new page itself while the
        // network is down.
        KWebView view = tabController.getFrontWebView();
        if (view != null) {
            view.setNetworkAvailable(pageInitiated);
        }
    }

    public void showWebPage() {
        // No split mode, no animation and no snapshot.
        switchToWebPage(false, false, null);
    }

    @SuppressLint("InflateParams")
    public void showPageInfo(Tab tab, boolean is404) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.page_info, null);

        String url, title;
        KWebView webview = tab.getWebView();
        // A tab without a web view falls back to its stored url and title, and null values become
        // empty strings for the dialog text.
        if (webview == null) {
            url = tab.getUrl();
            title = tab.getTitle();
        } else {
            url = webview.getUrl();
            title = webview.getTitle();
        }

        if (url == null) {
            url = "";
        }
        if (title == null) {
            title = "";
        }
        ((TextView) view.findViewById(R.id.address)).setText(url);
        ((TextView) view.findViewById(android.support.v4.R.id.title)).setText(title);
        SmartDialog dialog = new SmartDialog(sActivity);
        dialog.setMessageGravity(3);
        dialog.showByType(0, title + "\n" + url, null, new String[]{getContext().getString(R.string.close)});
        // The dialog has only a close button, so the listener does nothing.
        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onButtonResult(int buttonId, boolean[] isChecks) {
            }
        });
        dialog.show();
    }

    public void refreshCurrentTab() {
        if (tabController.getCurrentTab() != null) {
            tabController.getCurrentTab().refreshState();
        }
    }

    public void updateTitle(String url, String title) {
        Logger.d("MainController", "updateTitle url : %s title : %s", url, title);
        // The url is normalized with LoadRequest.normalizeUrl, the same form updateFavoriteState
        // uses for its bookmark check.
        String processUrl = LoadRequest.normalizeUrl(url);
        history.updateTitle(title, processUrl, null, null);

        // Tab switcher titles are refreshed only while the switcher is showing.
        if (isTabSwitcherShown()) {
            tabSwitchHelper.refreshTitles();
        }
    }

    public void updateTouchIcon(String url, Bitmap touchIcon) {
        // A null icon leaves the history untouched.
        if (touchIcon != null) {
            history.updateIcon(null, url, touchIcon, null, null);
        }
    }

    public Bitmap getCurrentWebPageVisibleBitmap() {
        // Running out of memory or a missing web view gives null instead of an error; onTabGoBack
        // passes such a null on to the close animation.
        try {
            return tabController.getCurrentWebView().captureVisibleBitmap(null);
        } catch (OutOfMemoryError e) {
            DebugLog.e("MainController", "getCurrentWebPageVisibleBitmap OutOfMemoryError");
        } catch (NullPointerException e) {
            DebugLog.e("MainController", "getCurrentWebPageVisibleBitmap NullPointerException");
        }
        return null;
    }

    @Override
    public void onCreate(Bundle extra) {
        DebugLog.d("initlog", "MC create start");
        // Reset here; restoreTabsAsync sets it again once the restore is done or skipped.
        tabsRestored = false;
        BrowserApp.getInstance().attach(this);
        BrowserApp.getInstance().onCreate(extra);
        // onDestroy removes this listener again.
        NotificationService.getInstance().addListener(NotificationService.TYPE_SETTING_CHANGED, notificationListener);

        // initUI either finishes start-up now or hands it to LaunchManager.
        initUI();
        pageState = 1;

        new IntentFilter().addAction("xpdownloader_action_broadcast");
        DebugLog.d("initlog", "MC create end");
        // Copies the remote settings into local preferences on every create.
        syncRemoteConfig();
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations: listeners, posted callbacks, the network observer, the current
        // tab, the session restorer, the intent replay, the home panel, the tab controller and the
        // download receiver.
        NotificationService.getInstance().removeListener(NotificationService.TYPE_SETTING_CHANGED, notificationListener);
        KBrowserService.setCopyToOpenEnabled(KApplication.getInstance(), false);

        if (homeView != null) {
            homeView.onDestroy();
        }
        FileHelper.dismissChooser();
        FileHelper.clearChooser();
        ThreadUtils.removeCallbacksAndMessages();
        resetInfoBarCount();
        NetworkStateObserver.unregister(sActivity.getApplicationContext());
        // Only the current tab is released here; the others go with tabController.destroy below.
        Tab tab = tabController.getCurrentTab();
        if (tab != null) {
            tab.release(false, 100);
        }
        if (sessionRestorer != null) {
            sessionRestorer.detach();
        }
        addressBar = null;
        pendingIntent = null;
        // A queued intent replay is canceled so it cannot run against a destroyed controller.
        if (pendingIntentRunnable != null) {
            if (sActivity != null) {
                sActivity.getWindow().getDecorView().removeCallbacks(pendingIntentRunnable);
            }
            pendingIntentRunnable = null;
        }
        if (homePanel != null) {
            homePanel.destroy();
            homePanel = null;
        }
        tabController.destroy();
        if (downloadReceiver != null) {
            sActivity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        BrowserSettings.getInstance().clearController(this);
        BrowserApp.getInstance().getCore().getIconDatabase().close();
        getFullScreenStatus().release();
        removeCommandFilter(this);
        // The first launch ends here, so AppEnvironment records that the app has launched.
        if (firstLaunch) {
            AppEnvironment.setLaunched(true);
        }

        // Set only by finishBrowser: the provider databases are closed and the process is ended.
        if (killOnDestroy) {
            killOnDestroy = false;

            NetworkStateObserver.release();
            try {
                BrowserProvider.getHelper(sActivity).getReadableDatabase().close();
                BrowserProvider.getHelper(sActivity).getWritableDatabase().close();
            } catch (Exception e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            sActivity.getParent().finish();
        }

        // Detaching from BrowserApp happens once; initialized is cleared first.
        if (!initialized) {
            return;
        }
        initialized = false;
        BrowserApp.getInstance().detach(this, sActivity);
    }

    @Override
    public void onStop() {
        // Tells the tab cache the app is in the background; onResume sets it back.
        setTabCacheForeground(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Snapshots the tabs with location 2 and without deferred loading.
        saveTabs(2, false);
    }

    @Override
    public void onPause() {
        // Clears the double-back quit so presses before and after a pause do not combine.
        backPressedOnce = false;
        dismissPopups();
        if (homePanel != null) {
            homePanel.setActive(false);
        }
        if (smartInputPage != null) {
            smartInputPage.onPause();
        }

        // On KitKat the custom view is hidden only after the tab is paused
        boolean isKitKat = Build.VERSION.SDK_INT == 19;

        if (customView != null && !isKitKat) {
            hideCustomView();
        }
        // With a current tab, the tab pauses, its web view pauses and needsTabResume is set;
        // without one, tab 0 is paused instead and no resume is recorded.
        Tab tab = tabController.getCurrentTab();
        if (tab != null) {
            tab.onPause();
            if (customView != null && isKitKat) {
                hideCustomView();
            }
            pauseTab(tab);
            needsTabResume = true;
        } else {
            tab = tabController.getTab(0);
            if (tab != null) {
                pauseTab(tab);
            }
        }

        // Saves the home screenshot that initContentView may show at the next start; skipped in
        // night mode.
        saveHomeScreenshot();

        // Leaving while incognito calls updateIncognitoMode(false), which clears the shared web
        // view state.
        if (TabSwitchHelper.isIncognitoMode()) {
            updateIncognitoMode(false);
        }
        if (tabSwitchHelper != null) {
            if (getCurrentAndroidWebView() != null) {
                getCurrentAndroidWebView().onPause();
            }
            tabSwitchHelper.onPause();
        }
        // The part below runs only when handlePendingIntent has cleared paused since the last
        // pause.
        if (paused) {
            return;
        }
        paused = true;
        // The session is saved once per pause.
        SessionManager.getInstance().save();

        NetworkStateObserver.removeListener(networkStateListener);
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        }

        if (eventBus != null) {
            eventBus.post(new CookieEvent());
        }
    }

    @Override
    public void onResume() {
        HomepageStats.logHomepage(HomepageStats.homepageCodeNine, HomepageStats.homepageCodeNinety);
        NetworkStateObserver.addListener(networkStateListener);

        // The current tab resumes on every resume, before the home panel and tab switcher refresh.
        Tab tab = tabController.getCurrentTab();
        if (tab != null) {
            tab.onResume();
            resumeTab(tab);
            needsTabResume = false;
        }

        if (homePanel != null) {
            homePanel.refresh();
        }
        if (tabSwitchHelper != null) {
            tabSwitchHelper.onResume();
        }
        // Each resume hides the keyboard and leaves full screen.
        hideSoftInput();
        fullScreenStatus.exitIfFullScreen();
        // The clipboard listener is added on each resume and removed in onPause; a failure to get
        // the service is only logged.
        try {
            clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
        } catch (Exception e) {
            DebugLog.e("MainController", e.toString());
        }

        Intent intent = sActivity.getIntent();
        String intentAction = intent.getAction();
        // A notification-bar search starts this activity again with the same action until
        // onNewIntent handles it and sets notificationSearchHandled.
        if ("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(intentAction) && !notificationSearchHandled) {
            Intent searchIntent = new Intent(sActivity, BrowserActivity.class);
            searchIntent.setAction("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR");
            if (!(sActivity instanceof Activity)) {
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                sActivity.startActivity(searchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("com.galvano.browser.ACTION_SETTING_ON_NOTIFICATION_BAR".equals(intentAction)) {
            openProSettings(intent);
        }

        // A browsing period that started earlier is reported with zero values before the clock
        // starts again.
        if (browseStartTime > 0L) {
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("action", "2");
            dataMap.put("source", fromShortcut ? "2" : "3");
            dataMap.put("browsing_time", "0");
            dataMap.put("others_site", "0");
            dataMap.put("scrollpixel", "0");
            dataMap.put("scrollpercentage", "0");
            Analytics.report("xpbrowser_active", dataMap);
        }
        browseStartTime = System.currentTimeMillis();

        // The broadcast is limited to this app's own package.
        sActivity.sendBroadcast(new Intent("com.privacy.fast.xpdownloader.action.ENTER_APP_EVENT").setPackage(sActivity.getPackageName()));

        // Everything below needs a finished start-up.
        if (!initialized) {
            return;
        }

        // Replays a parked intent and re-arms the second half of onPause.
        handlePendingIntent();
        setTabCacheForeground(true);
        // Launches by the search widget or the assist gesture skip the info bar.
        boolean isSearch = "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(intentAction)
                || "android.intent.action.ASSIST".equals(intentAction);
        if (tabController != null && tabController.getCurrentTab() != null && !isSearch) {
            tabController.getCurrentTab().showInfoBar(InfoBar.create(sActivity));
        }
        if (initialized && !firstLaunch && AppEnvironment.infoBarShown) {
            showInfoBar();
        }

        // Copy-to-open is switched on from a posted UI task; onDestroy switches it off.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                KBrowserService.setCopyToOpenEnabled(getContext(), true);
            }
        });
        if (eventBus != null) {
            eventBus.post(new LocationEvent());
        }
        AppActivityTracker.getInstance().onResume();
        // On the home page the element status is rebuilt and the view is reported.
        if (isHomePage()) {
            if (this.homeView != null && this.homeView instanceof HomeView) {
                HomeView homeView = (HomeView) this.homeView;
                homeView.initElementShowStatus();
                homeView.updateElementShowStatus(false);
            }
            HomepageOperationStats.logActionWithSource((byte) 1, (byte) 4);
            HomeNavAppPromotionUtil.getInstance().reportStatus((byte) 1);
        }
        if (!initialized) {
            DebugLog.d("initlog", "onResume()");
            pageState = 4;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result can arrive before start-up has finished, so the core is initialized and
        // postInit runs; postInit returns at once when it has already run.
        if (!initialized) {
            BrowserApp.getInstance().getCore().initialize(sActivity, false);
        }
        postInit();
        switch (requestCode) {
            // Codes 7 and 8 return the url in the intent's action. The extras choose how it opens,
            // first match wins: _click_ hides the root view until onPageStarted shows it again,
            // then _incognito_, then _new_window_, else a plain load. Without extras nothing is
            // loaded.
            case 7:
            case 8:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String url = intent.getAction();
                    Bundle option = intent.getExtras();
                    if (option != null) {
                        if (option.getBoolean("_click_", false)) {
                            rootView.setVisibility(View.INVISIBLE);
                            loadUrl(new LoadRequest(url), -2147483584, 0);
                            break;
                        }
                        if (option.getBoolean("_incognito_", false)) {
                            openInIncognitoTab(url);
                            break;
                        }
                        if (option.getBoolean("_new_window_", false)) {
                            loadUrl(new LoadRequest(url), -2147483616, 0);
                            break;
                        }
                        loadUrl(new LoadRequest(url), 32, 0);
                    }
                }
                break;
            case 12: {
                // The pending file chooser gets the result once and is then cleared.
                FileChooserView fileChooser = FileHelper.getChooser();
                if (fileChooser != null) {
                    fileChooser.onActivityResult(requestCode, resultCode, intent);
                    FileHelper.clearChooser();
                }
                break;
            }
            case 13:
                // homePanel must exist here; it is reset for any result, and the voice result is
                // passed on only when OK.
                homePanel.reset();
                if (resultCode == Activity.RESULT_OK) {
                    onVoiceSearchResult(intent);
                }
                break;
            case 14:
                if (resultCode == Activity.RESULT_OK) {
                    // An empty url from code 14 is ignored.
                    String url = intent.getStringExtra("url");
                    if (!TextUtils.isEmpty(url)) {
                        setDisplayUrl(url);
                        loadUrl(new LoadRequest(url), 4, 0);
                    }
                }
                break;
            case 17:
                // Result code 3 from request 17 exits the process.
                if (resultCode == 3) {
                    System.exit(0);
                }
                break;
            case 18: {
                // A widget search url is shown, loaded and the input page closed; no url does
                // nothing.
                String searchUrl = SearchWidget.getSearchUrl(intent);
                if (searchUrl != null) {
                    setDisplayUrl(searchUrl);
                    loadUrl(new LoadRequest(searchUrl), 2048, 0);
                    if (smartInputPage != null) {
                        smartInputPage.dismiss();
                    }
                }
                break;
            }
            case 38:
                HomepageOperationStats.resetPageContent();
                break;
            default:
                break;
        }
        // The favorite state is checked again after every result, whatever the code.
        refreshFavoriteState();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Before start-up the intent is parked; handlePendingIntent later replays it through
        // IntentRunnable.
        if (!initialized) {
            pendingIntent = intent;
            return;
        }
        fromShortcut = IntentRouter.isLaunchedFromShortcut(sActivity, intent);
        // A shortcut intent arriving while paused that matches the current tab reloads that tab
        // instead of opening another.
        if (paused && IntentRouter.isFromShortcut(intent)) {
            Tab tab = tabController == null ? null : tabController.getCurrentTab();
            if (IntentRouter.matchesTab(intent, tab)) {
                dismissSmartInputPage();
                if (isTabSwitcherShown()) {
                    hideTabSwitcher();
                }
                tab.getWebView().load(tab.getLoadParams());
                return;
            }
        }
        String action = intent.getAction();
        // View, share and search intents: a search query that is not a url is searched at once,
        // and anything else goes to handleViewIntent.
        if ("android.intent.action.VIEW".equals(action) || ScreenshotUtil.shareAction.equals(action)
                || "android.intent.action.SEARCH".equals(action)
                || "android.intent.action.MEDIA_SEARCH".equals(action)
                || "android.intent.action.WEB_SEARCH".equals(action)) {
            dismissPopups();
            if (handleSearchIntent(intent)) {
                return;
            }
            handleViewIntent(intent);
        } else if ("com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action) && addressBar != null) {
            openNewTab(true);
            // The action is cleared so the same intent object is not handled as a widget click
            // again.
            intent.setAction("");
            addressBar.showInput(AddressBar.InputSource.CLICK_WIDGET.ordinal());
        } else if ("android.intent.action.ASSIST".equals(action) && addressBar != null) {
            openNewTab(true);
            intent.setAction("");
            addressBar.showInput(AddressBar.InputSource.SLIDEUP_HOME_KEY.ordinal());
        } else if ("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(action) && addressBar != null) {
            intent.setAction("");
            addressBar.showInput(AddressBar.InputSource.CLICK_WIDGET.ordinal());
            // Marks the notification search as done so onResume stops relaunching it.
            notificationSearchHandled = true;
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("action", "2");
            dataMap.put("engine", "0");
            Analytics.report("xpbrowser_browsing_search", dataMap);
        } else if ("com.galvano.browser.ACTION_SETTING_ON_NOTIFICATION_BAR".equals(action)) {
            openProSettings(intent);
        }
    }

    private void openProSettings(Intent param) {
        ToolkitActivity.start(sActivity, 20, R.layout.setting_pro_activity);
        // Clearing the action keeps onResume from opening the settings again for the same intent.
        param.setAction("");

        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("action", "7");
        dataMap.put("engine", "0");
        Analytics.report("xpbrowser_browsing_search", dataMap);
    }

    /**
     * Starts a search from an external intent.
     *
     * @return whether the intent was handled
     */
    private boolean handleSearchIntent(Intent intent) {
        // Nothing is handled before start-up has finished.
        if (intent == null || !initialized) {
            return false;
        }
        String url = null;
        String action = intent.getAction();
        // VIEW takes its url from the data, the search actions from the query extra; any other
        // action leaves the url null and the method returns false.
        if ("android.intent.action.VIEW".equals(action)) {
            Uri data = intent.getData();
            if (data == null) {
                return false;
            }
            url = data.toString();
        } else if ("android.intent.action.SEARCH".equals(action)
                || "android.intent.action.MEDIA_SEARCH".equals(action)
                || "android.intent.action.WEB_SEARCH".equals(action)) {
            url = intent.getStringExtra("query");
        }
        Bundle bundle;
        try {
            // A malformed app_data bundle or running out of memory while unparceling returns
            // false, so the intent falls through to handleViewIntent.
            bundle = intent.getBundleExtra("app_data");
        } catch (RuntimeException e) {
            // unparcel error
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
        return searchIfNotUrl(url, bundle, intent.getStringExtra("intent_extra_data_key"));
    }

    private boolean searchIfNotUrl(String url, Bundle appData, String extraData) {
        if (url == null) {
            return false;
        }
        // The text is fixed and trimmed only for the checks; the search url is built from the raw
        // text.
        String fixedUrl = UrlUtil.fixUrl(url).trim();
        boolean isWebUrl;
        try {
            // A matcher failure is treated as not handled.
            isWebUrl = Patterns.WEB_URL.matcher(fixedUrl).matches();
        } catch (RuntimeException e) {
            return false;
        }

        // Searches only when the text is neither a web url nor an internal url and has scheme type
        // 0; it returns true even without a search engine, and then nothing is loaded.
        if (!isWebUrl && !UrlPatterns.INTERNAL_URL.matcher(fixedUrl).matches() && UrlUtil.getSchemeType(fixedUrl) == 0) {
            SearchEngine searchEngine = settings.getSearchEngine();
            if (searchEngine != null) {
                String searchUrl = searchEngine.buildSearchUrl(url);
                loadUrl(new LoadRequest(searchUrl), -2147483136, 0);
            }
            return true;
        }
        return false;
    }

    public void hideSoftInput(View currentFocus) {
        // Needs both the input method manager from inflateMainContent and a focused view.
        if (inputMethodManager != null && currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    public void hideSoftInput() {
        // HIDE_IMPLICIT_ONLY leaves a keyboard that was opened explicitly.
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void pauseTab(Tab tab) {
        // Pauses the core's web view timers and then the tab's own web view, when it has one.
        BrowserApp.getInstance().getCore().getWebViewState().pauseTimers();
        if (tab.getWebView() != null) {
            tab.getWebView().onPause();
        }
    }

    public void resumeTab(Tab tab) {
        // Unlike pauseTab, this expects the tab to have a web view.
        BrowserApp.getInstance().getCore().getWebViewState().resumeTimers();
        tab.getWebView().onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Notifies ScreenshotUtil once after a shortcut was created.
        if (sendToDeskPending) {
            ScreenshotUtil.onConfigurationChanged();
            sendToDeskPending = false;
        }
        if (addressBar != null) {
            addressBar.dismissPopup();
        }
        // The status bar style is applied again for the new configuration.
        StatusBarUtil.getInstance().apply(sActivity.getWindow());
        fullScreenTool.onConfigurationChanged();
    }

    @Override
    public void onLowMemory() {
        tabController.freeMemory();
    }

    public boolean isHomeTab(Tab tab) {
        return tab != null ? tab.isHomePage() : false;
    }

    public void restoreTab(Tab tab) {
        // Opens a fresh tab first, then restores the given tab's state; a tab without a web view
        // is ignored.
        if (tab != null && tab.getWebView() != null) {
            openNewTab(false);
            tab.restore();
            updateToolbar();
        }
    }

    /**
     * @return whether the home panel accepted the data
     */
    public boolean onHomeDataLoadFinished(HomeIndex data) {
        DebugLog.d("initlog", "onHomeDataLoadFinished");
        // The loading view goes first, which also unblocks input, even when data is null.
        removeDataLoadingView();

        // The bookmarks are kept for later switches to the home page.
        if (data != null)
            bookmarkItems = data.getBookmarks();

        if (homePanel != null) {
            return homePanel.onDataLoaded(data);
        }
        return false;
    }

    private void removeDataLoadingView() {
        // Does nothing unless the loading view is showing.
        if (dataLoadingShown) {
            Logger.i("MainController", "removeView DataLoadingView");
            rootView.removeView(rootView.findViewById(R.id.homeDataLoad));
            dataLoadingShown = false;
            setInputBlocked(false);
        }
    }

    public boolean updateBookmarks(Vector<BookmarkItem> data) {
        bookmarkItems = data;
        if (homePanel != null) {
            homePanel.setBookmarks(data);
        }
        return true;
    }

    public void refreshHomePanel() {
        if (homePanel != null) {
            homePanel.refresh();
        }
    }

    public void openUrlInNewTab(String url, boolean allowIncognito) {
        if (allowIncognito) {
            openNewTab(false);
        } else {
            // Opens the url in a new tab with intentFrom 0.
            loadUrl(new LoadRequest(url), KTabController.OpenParams.FLAG_NEW_TAB, 0);
        }
    }

    public void openInIncognitoTab(String url) {
        // Incognito mode is turned on before loadUrl, because openWebTab reads
        // TabSwitchHelper.isIncognitoMode when it creates the tab.
        TabSwitchHelper.setIncognitoMode(true);
        loadUrl(new LoadRequest(url), -1073709056, 0);
        setPrivateBrowsing(true);
        updateIncognitoMode(true);
    }

    public void onTabsRestored() {
        attachTab(tabController.getCurrentTab());
        Tab tab = tabController.getCurrentTab();
        // A restored home tab with the full-screen tool showing keeps full screen.
        if (tab != null && tab.isHomePage() && fullScreenTool.isShowing()) {
            fullScreenStatus.setFullScreen(true, true);
        }
    }

    public void detachTab(Tab tab) {
        if (tab == null) {
            return;
        }

        KWebView webView = tab.getWebView();
        // Only an attached tab is removed from the holder, so a second detach does nothing.
        if (webView != null && tab.isAttached()) {
            tab.setAttached(false);
            if (webViewHolder != null) {
                webViewHolder.removeView(webView);
            }
        }
    }

    public void freezeFrontWebView() {
        if (tabController != null) {
            KWebView view = tabController.getFrontWebView();
            if (view != null) {
                view.freeze(true);
            }
        }
    }

    public void unfreezeFrontWebView() {
        if (tabController != null) {
            KWebView view = tabController.getFrontWebView();
            if (view != null) {
                view.unfreeze();
            }
        }
    }

    public void setFavorite(boolean isFavorite) {
        // Does nothing before inflateMainContent has created the address bar; the title and url
        // for the favorite come from the bar.
        if (addressBar == null) {
            return;
        }
        favorite = isFavorite;
        Favorites favorites = FavoritesFactory.get(getContext());
        favorites.setInfo(addressBar.getTitle(), addressBar.getUrl());
        favorites.setFavorited(favorite);
    }

    public void refreshFavoriteState() {
        if (addressBar != null) {
            updateFavoriteState(addressBar.getUrl());
        }
    }

    public boolean updateFavoriteState(String url) {
        // On the home page it returns false without touching the stored state.
        if (isHomePage()) {
            return false;
        }
        KWebView view = getCurrentWebView();
        if (view == null) {
            return false;
        }
        // Url fallback order: the argument, then the web view's url, then the tab's loaded url.
        if (url == null || url.length() == 0) {
            url = view.getUrl();
            if (url == null) {
                url = tabController.getCurrentTab().getLoadedUrl();
            }
        }
        // Returns favorite as it stands after the query call; the new state arrives through
        // setFavorite when the bookmark service answers.
        checkBookmark(LoadRequest.normalizeUrl(url), getCurrentTitle());
        return favorite;
    }

    private void checkBookmark(final String url, String title) {
        // A null url means not a favorite.
        if (url == null) {
            setFavorite(false);
            return;
        }
        String realTitle = title == null ? url : title;
        final IBookmark service = BrowserApp.getInstance().getDataManager().getBookmarks();
        // The listener ignores answers for other urls and removes itself once the answer for this
        // url arrives.
        service.addListener(new IBookmark.QueryListener() {
            @Override
            public void onResult(IBookmark.Item item, boolean exists) {
                if (url.equals(item.url)) {
                    service.removeListener(this);
                    setFavorite(exists);
                }
            }
        });
        IBookmark.Item item = new IBookmark.Item(false);
        item.title = realTitle;
        // The query uses the fixed form of the url, while the listener compares the url as passed
        // in.
        item.url = UrlUtil.fixUrl(url);
        service.query(item);
    }

    public boolean isFavorite() {
        return FavoritesFactory.get(getContext()).isFavorited();
    }

    public void setDisplayUrl(String url) {
        if (addressBar != null && !TextUtils.isEmpty(url)) {
            addressBar.setDisplayUrl(url);
        }
    }

    public String getCurrentTitle() {
        // The home page is titled with the new window string.
        if (isHomePage()) {
            return getContext().getString(R.string.new_window);
        }
        return getAddressBar() == null ? "" : getAddressBar().getTitle();
    }

    public String getCurrentDomain() {
        return DomainUtil.getDomain(getAddressBar() == null ? "" : getAddressBar().getUrl());
    }

    private void onMenuKey() {
        // No menu while a home popup or a custom view is showing.
        if (homePanel != null && homePanel.isPopupShown()) {
            return;
        }
        if (customView != null) {
            return;
        }
        executeCommand(6, new Object[0]);
    }

    private void onBackKey() {
        if (isHomePage()) {
            HomepageStats.logHomepage(HomepageStats.homepageCodeOne, HomepageStats.homepageCodeFourteen);
        }
        // The current tab always hears the back press first, before any of the handlers below.
        if (getTabController() != null && getTabController().getCurrentTab() != null) {
            getTabController().getCurrentTab().onBackPressed();
        }

        // Then exactly one handler runs, first match wins: the guide, a home popup, a custom view
        // whose video panel may consume back, the smart input page, the tab switcher, and last
        // command 3, which goes back in the tab.
        if (guideView != null) {
            removeGuideView();
            OldUserGuideStats.logOldUserGuide(4);
            return;
        }
        if (homePanel != null && homePanel.isPopupShown()) {
            homePanel.dismissPopup();
        } else if (customView != null) {
            if (!fullScreenContainer.handleBack()) {
                hideCustomView();
            }
        } else if (smartInputPage != null) {
            smartInputPage.dismiss();
        } else if (tabSwitchHelper != null && isTabSwitcherShown()) {
            // The switcher closes only when its own back handling says so.
            if (tabSwitchHelper.onBackPressed()) {
                hideTabSwitcher();
                updateToolbar();
            }
        } else {
            executeCommand(3, new Object[0]);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes the touch; touches are dropped while input is blocked and until
        // postInit has run, and a passing touch cancels a half-done double-back quit.
        if (inputBlocked) {
            return true;
        }
        if (!initialized) {
            return true;
        }
        backPressedOnce = false;
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are consumed only while input is blocked; the shortcut, trackball and generic
        // motion dispatch below follow the same rule.
        return inputBlocked;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return inputBlocked;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return inputBlocked;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return inputBlocked;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu creation, preparation and selection are all handled by MenuHandler.
        return menuHandler.createOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return menuHandler.prepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHandler.optionsItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menuHandler.createContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        Logger.d("MainController", "onOptionsMenuClosed");
    }

    public BrowserRootView getBrowserRootView() {
        return rootView;
    }

    /**
     * The browser has no bar at the bottom of the screen: its toolbar is the menu's header row.
     */
    public View getBottomBar() {
        return null;
    }

    public void setChangePageFontSizeCallBack(ChangePageFontSizeCallBack callback) {
        changePageFontSizeCallBack = callback;
    }

    private void quit(boolean isClearBrowsingHistory) {
        quitBrowser(isClearBrowsingHistory);
    }

    private void quitBrowser(boolean isClearBrowsingHistory) {
        // Whether to clear history on exit comes from the settings; isClearBrowsingHistory passes
        // through unchanged.
        confirmQuit(BrowserSettings.getInstance().isClearHistoryOnExit(), isClearBrowsingHistory);
    }

    /**
     * Without the quit dialog a second back press is needed; otherwise the dialog asks first.
     */
    private void confirmQuit(boolean quitAfterClear, boolean isClearBrowsingHistory) {
        // With confirmation off, the first call not made with isClearBrowsingHistory only shows
        // the press-again toast, and a second call with no touch or pause between them exits. With
        // confirmation on, the dialog is shown, or the app exits directly when it cannot be shown.
        // Example: two back presses with the dialog off give the toast, then the exit.
        boolean quitWithoutAsking = PrefsHelper.getInstance(getContext()).isQuitConfirmDisabled();
        if (!backPressedOnce && !isClearBrowsingHistory && quitWithoutAsking) {
            backPressedOnce = true;
            Toast.makeText(sActivity, R.string.quit_press_back_again, Toast.LENGTH_LONG).show();
        } else {
            backPressedOnce = true;
            // Browsing data is cleared before the dialog or the exit when clearing history on exit
            // is set.
            if (quitAfterClear) {
                BrowserSettings.getInstance().clearBrowsingData();
            }
            if (!quitWithoutAsking) {
                if (!showQuitDialog()) {
                    exitBrowser();
                }
            } else {
                exitBrowser();
            }
        }
    }

    private void exitBrowser() {
        // Posts HistoryEvent on the controller's bus, finishes, then reports a quit without the
        // dialog (cleanwindow_pop 2).
        eventBus.post(new HistoryEvent());
        finishBrowser();
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("cleanwindow_pop", "2");
        dataMap.put("donotask", "0");
        dataMap.put("cleanquit", "0");
        dataMap.put("cancelit", "0");
        Analytics.report("xpbrowser_cleanquit", dataMap);
    }

    public void playExitAnimation(final Runnable onEnd) {
        // Adds another listener on each call; the callback runs when the animation ends and the
        // container hides one second later.
        exitAnimationView.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onEnd.run();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitAnimationContainer.setVisibility(View.GONE);
                    }
                }, 1000L);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        exitAnimationContainer.setVisibility(View.VISIBLE);
        exitAnimationView.playAnimation();
    }

    /**
     * Shows the dialog that offers to clean the browsing data before quitting.
     *
     * @return whether the dialog was shown
     */
    private boolean showQuitDialog() {
        // No dialog for a missing or finishing activity; false makes confirmQuit exit directly.
        if (sActivity == null || sActivity.isFinishing()) {
            return false;
        }
        final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
        try {
            // The dialog is shown before its content is set; a show failure returns false.
            dialog.show();
        } catch (Exception e) {
            DebugLog.e("MainController", e.toString());
            return false;
        }
        Window window = dialog.getWindow();
        window.setContentView(R.layout.common_dialog);
        // Tells the cancel listener whether a button caused the cancel, so only a dismissal
        // without an answer is reported as cancelit 1.
        final boolean[] answered = {false};

        View askAgainCheckArea = window.findViewById(R.id.common_dialog_ask_again);
        final ImageView checkBox = (ImageView) window.findViewById(R.id.dialog_ask_again_check_box);
        askAgainCheckArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the don't-ask preference at once; it takes effect on the next quit.
                if (!PrefsHelper.getInstance(sActivity).isQuitConfirmDisabled()) {
                    checkBox.setImageResource(R.drawable.dialog_checkbox_hit);
                    PrefsHelper.getInstance(sActivity).setQuitConfirmDisabled(true);
                } else {
                    checkBox.setImageResource(R.drawable.dialog_checkbox);
                    PrefsHelper.getInstance(sActivity).setQuitConfirmDisabled(false);
                }
            }
        });

        TextView cleanAndQuit = (TextView) window.findViewById(R.id.common_dialog_right_button);
        cleanAndQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clean-and-quit plays the exit animation and clears all data and finishes only
                // when the animation ends.
                answered[0] = true;
                dialog.cancel();
                exitAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        clearBrowsingData(true);
                        finishBrowser();
                        AppEnvironment.setExitCode(0);
                        // donotask is 1 when the don't-ask preference is set, 2 otherwise.
                        byte donotask = (byte) (PrefsHelper.getInstance(sActivity).isQuitConfirmDisabled() ? 1 : 2);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        dataMap.put("cleanwindow_pop", "1");
                        dataMap.put("donotask", "" + donotask);
                        dataMap.put("cleanquit", "1");
                        dataMap.put("cancelit", "2");
                        Analytics.report("xpbrowser_cleanquit", dataMap);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                });
                exitAnimationContainer.setVisibility(View.VISIBLE);
                exitAnimationView.playAnimation();
            }
        });
        TextView quit = (TextView) window.findViewById(R.id.common_dialog_left_button);
        quit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Quit without cleaning finishes at once and reports cleanquit 2.
                answered[0] = true;
                dialog.cancel();
                finishBrowser();
                byte donotask = (byte) (PrefsHelper.getInstance(sActivity).isQuitConfirmDisabled() ? 1 : 2);
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("cleanwindow_pop", "1");
                dataMap.put("donotask", "" + donotask);
                dataMap.put("cleanquit", "2");
                dataMap.put("cancelit", "2");
                Analytics.report("xpbrowser_cleanquit", dataMap);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!answered[0]) {
                    byte donotask = (byte) (PrefsHelper.getInstance(sActivity).isQuitConfirmDisabled() ? 1 : 2);
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("cleanwindow_pop", "1");
                    dataMap.put("donotask", "" + donotask);
                    dataMap.put("cleanquit", "0");
                    dataMap.put("cancelit", "1");
                    Analytics.report("xpbrowser_cleanquit", dataMap);
                }
            }
        });
        return true;
    }

    public void finishBrowser() {
        // With tab restore on, the tabs are saved with location 3 and deferred loading instead of
        // recording exit code 0.
        LoadRequest.clearCache();
        if (!BrowserSettings.getInstance().isRestoreTabOnStart()) {
            AppEnvironment.setExitCode(0);
        } else {
            saveTabs(3, true);
        }
        sActivity.finish();
        // Set after finish so that onDestroy ends the process.
        killOnDestroy = true;
    }

    private void saveTabs(int location, boolean loadTabLater) {
        // The scheduler is created on first use.
        if (tabCacheScheduler == null) {
            tabCacheScheduler = new TabCacheScheduler(tabController);
        }
        tabCacheScheduler.snapshotTab(location, loadTabLater);
    }

    public void onVoiceSearchResult(Intent intent) {
        if (homePanel != null) {
            homePanel.onVoiceResult(intent);
        }
    }

    public void onPageStarted(Tab tab, String inurl, Bitmap favicon) {
        // Full-screen status hears of the new page first.
        getFullScreenStatus().onPageStarted(tab, inurl, favicon);
        updateFavoriteState(inurl);
        // While offline, each new page is told the network is unavailable.
        if (!networkAvailable) {
            tab.getWebView().setNetworkAvailable(false);
        }
        // Shows the root again after a result load hid it (the _click_ case in onActivityResult).
        rootView.setVisibility(View.VISIBLE);
    }

    public void onPageFinished(Tab tab) {
        if (tab == null) {
            return;
        }
        pageLoading = false;
        // In night mode the finished page is notified with both flags true; applyNightMode passes
        // false as the second flag.
        if (BrowserSettings.getInstance().isNightMode()) {
            tab.getWebView().notifyStateChanged(true, true);
        }
    }

    public void onPageProgress(String currentUrl) {
        pageLoading = true;
    }

    public void showCustomView(View view, boolean fromHtml5Video, int screenOrientation, WebChromeClient.CustomViewCallback callback) {
        // Accepted only when no custom view is showing and the window is active; otherwise the
        // callback is told at once that the view is hidden.
        if (customView == null && sActivity.getWindow().isActive()) {
            customViewShowing = true;
            // Saved so hideCustomView can restore the orientation the activity had.
            savedOrientation = sActivity.getRequestedOrientation();
            if (sActivity.getWindow() != null && !sActivity.isFinishing()) {
                FrameLayout decor = (FrameLayout) sActivity.getWindow().getDecorView();
                // The container goes on the decor view, above the activity content, and keeps the
                // screen on.
                fullScreenContainer = new FullScreenContainer(sActivity, this, fromHtml5Video);
                fullScreenContainer.addCustomView(view);
                decor.addView(fullScreenContainer, MATCH_PARENT_PARAMS);
                fullScreenContainer.setKeepScreenOn(true);
            }
            customView = view;
            setFullScreenFlag(true);
            customViewCallback = callback;
            if (tabSwitchHelper != null) {
                // The tab switcher is disabled while the custom view shows; hideCustomView enables
                // it again.
                tabSwitchHelper.setEnabled(false);
            }
            // The front page's container is hidden behind the custom view.
            tabController.getFrontWebView().getWebViewContainer().setVisibility(View.GONE);

            try {
                sActivity.setRequestedOrientation(screenOrientation);
            } catch (Exception e) {
                DebugLog.e("MainController", e.toString());
            }
            // Starts the window checkVideoPlayTime measures.
            customViewShownTime = System.currentTimeMillis();
            return;
        }
        callback.onCustomViewHidden();
    }

    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        customViewShowing = false;
        tabController.getFrontWebView().getWebViewContainer().setVisibility(View.VISIBLE);
        tabSwitchHelper.setEnabled(true);
        if (fullScreenContainer != null) {
            // For videos, checkVideoPlayTime runs before the panel hides, while
            // fullScreenContainer is still set.
            if (fullScreenContainer.isVideo()) {
                checkVideoPlayTime();
            }
            fullScreenContainer.hidePanel();
        }
        // With the full-screen setting on, toggleFullScreen handles the window; otherwise the flag
        // simply goes off.
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenStatus.toggleFullScreen();
        } else {
            setFullScreenFlag(false);
        }
        FrameLayout decor = (FrameLayout) sActivity.getWindow().getDecorView();
        // Removal or the callback may throw; the fields are cleared in finally either way, so a
        // failed hide still leaves no custom view.
        try {
            decor.removeView(fullScreenContainer);
            customViewCallback.onCustomViewHidden();
        } catch (Exception e) {
            DebugLog.e("MainController", "hideCustomView onCustomViewHidden exception");
        } finally {
            customViewCallback = null;
            fullScreenContainer = null;
            customView = null;
        }
        // Restores the orientation saved in showCustomView.
        sActivity.setRequestedOrientation(savedOrientation);
    }

    /**
     * Passes the page url to the video panel when the video was closed right after it was shown.
     */
    private void checkVideoPlayTime() {
        long now = System.currentTimeMillis();
        Logger.i("MainController", "checkVideoPlayTime:" + (now - customViewShownTime));
        // Example: a video shown at 10000 ms and closed at 10800 ms gives 800, which is within
        // 1000, so the page url goes to the panel; closed at 11500 ms it does not. A start time of
        // 0 never qualifies.
        if (customViewShownTime != 0L && now - customViewShownTime <= maxVideoCheckTime && getTabController() != null) {
            Tab tab = getTabController().getCurrentTab();
            if (tab != null) {
                fullScreenContainer.setVideoUrl(tab.getUrl());
            }
        }
    }

    public void setFullScreenFlag(boolean show) {
        Window window = sActivity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sets or clears FLAG_FULLSCREEN with bit operations and leaves the other window flags as
        // they were.
        if (show) {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // When clearing, system UI visibility is reset on the custom view if one is showing,
            // otherwise on the root view.
            if (customView != null) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else if (rootView != null) {
                try {
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                } catch (Exception e) {
                    DebugLog.e("MainController", "Exception " + e.toString());
                }
            }
        }
        window.setAttributes(lp);
    }

    @SuppressLint("InflateParams")
    public View getVideoLoadingProgressView() {
        // Inflated once and reused.
        if (videoLoadingView == null) {
            videoLoadingView = LayoutInflater.from(getContext()).inflate(R.layout.video_loading_progress, null);
        }
        return videoLoadingView;
    }

    public void switchTab(int index) {
        // A pause still pending from showTabSwitcher runs now, on the old current tab, before the
        // switch.
        runPendingTabSwitchTask();

        int cur = tabController.getCurrentIndex();
        Tab tab = tabController.getCurrentTab();
        // Another index becomes current; the same index only resumes its tab.
        if (index != cur) {
            tab = tabController.getTab(index);
            if (tab != null) {
                tabController.setCurrentTab(tab);
            }
        } else if (tab != null) {
            tab.onResume();
        }
        // Home tabs switch to the home page without animation; other tabs switch to the web page.
        if (tab != null && tab.isHomePage()) {
            DebugLog.d("initlog", "switchTab");
            pageState = 4;
            switchToHomePage(false, true);
        } else {
            switchToWebPage(false, false, null);
        }

        tab = tabController.getCurrentTab();
        if (homePanel != null && tab != null) {
            // The tab's saved home state is restored once and then cleared.
            homePanel.restoreState(tab.getHomeState());
            tab.setHomeState(null);
            if (tabController != null) {
                String intentAction = sActivity.getIntent().getAction();
                boolean isSearch = "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(intentAction)
                        || "android.intent.action.ASSIST".equals(intentAction);
                if (!isSearch) {
                    tabController.getCurrentTab().showInfoBar(InfoBar.create(sActivity));
                }
            }
        }
    }

    private void showWebView(boolean inSplitTabsMode, boolean animated, Bitmap snapshot) {
        // Animates only in split mode while the switcher is hidden; the animated form takes the
        // snapshot and whether the tab is a web page.
        if (inSplitTabsMode && !isTabSwitcherShown()) {
            Tab tab = tabController.getCurrentTab();
            setPageVisibility(true, false);
            if (switchAnimation != null) {
                if (animated) {
                    switchAnimation.startToWebPage(tab, snapshot, !tab.isHomePage());
                } else {
                    switchAnimation.startToWebPage(tab);
                }
            }
        } else {
            // Otherwise the web views are shown in place, without any offset, and the home panel
            // is hidden.
            if (webViewHolder != null) {
                webViewHolder.setVisibility(View.VISIBLE);
                webViewHolder.setTranslationX(0.0F);
            }
            if (homePanel != null) {
                homePanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void switchToWebPage(boolean inSplitTabsMode, boolean animated, Bitmap bitmap) {
        // Shows the views first, then updates the bar kind, tab state, favorite state and toolbar,
        // and unlocks the orientation.
        showWebView(inSplitTabsMode, animated, bitmap);
        if (addressBar != null) {
            addressBar.setPageKind(PageKind.WebPage, true);
        }
        Tab tab = tabController.getCurrentTab();
        if (tab != null) {
            tab.refreshState();
        }
        refreshFavoriteState();
        updateToolbar();
        resetOrientation();
        if (homePanel != null) {
            homePanel.setActive(false);
        }
    }

    private void setPageVisibility(boolean webview, boolean homepage) {
        int webStatus = webview ? View.VISIBLE : View.INVISIBLE;
        int homeStatus = homepage ? View.VISIBLE : View.INVISIBLE;
        if (homePanel != null) {
            homePanel.setVisibility(homeStatus);
        }
        if (webViewHolder != null) {
            webViewHolder.setVisibility(webStatus);
        }
    }

    private void updateHomeViewStatus() {
        // Only a HomeView rebuilds its element status and logs the action; any home view reports
        // the promotion status.
        if (this.homeView != null) {
            if (this.homeView instanceof HomeView) {
                HomeView homeView = (HomeView) this.homeView;
                homeView.initElementShowStatus();
                homeView.updateElementShowStatus(false);
                HomepageOperationStats.logActionWithSource((byte) 1, (byte) 3);
            }
            HomeNavAppPromotionUtil.getInstance().reportStatus((byte) 1);
        }
    }

    private void switchToHomePage(boolean switchFromHistory, boolean leftToRightSwitching) {
        DebugLog.d("MainController", "switchToHomePage animation = " + switchFromHistory + " leftIn = " + leftToRightSwitching);
        // Going home starts a new browsing period for the time report.
        browseStartTime = System.currentTimeMillis();
        // A running switch animation is canceled before a new one starts.
        if (switchAnimation != null) {
            switchAnimation.cancel();
        }

        // The home panel must exist before it is used below.
        ensureHomePanel();
        // The animation runs only for a switch from history with the switcher hidden; otherwise
        // the views switch directly.
        if (switchFromHistory && !isTabSwitcherShown()) {
            switchAnimation.startToHomePage(tabController.getCurrentTab(), leftToRightSwitching);
        } else {
            setPageVisibility(false, true);
            homePanel.setTranslation(0.0F);
            homePanel.setAlpha(0.0F);
        }
        // The panel gets the latest bookmarks and is reset and laid out again on every switch
        // home.
        homePanel.setBookmarks(bookmarkItems);
        homePanel.reset();
        homePanel.refreshLayout();
        if (addressBar != null) {
            addressBar.setPageKind(PageKind.HomePage, true);
        }

        fullScreenStatus.restoreFullScreen();
        fullScreenTool.reset();
        refreshFavoriteState();
        updateToolbar();
        Tab tab = tabController.getCurrentTab();
        if (tab != null) {
            homePanel.restoreState(tab.getHomeState());
            tab.onHomeShown();
            // Widget and assist launches skip the info bar.
            String intentAction = sActivity.getIntent().getAction();
            boolean isSearch = "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(intentAction)
                    || "android.intent.action.ASSIST".equals(intentAction);
            if (!isSearch) {
                tab.showInfoBar(InfoBar.create(sActivity));
            }
        }

        if (homePanel != null) {
            homePanel.setActive(true);
        }
        updateHomeViewStatus();
    }

    public void dismissSmartInputPage() {
        if (smartInputPage != null) {
            smartInputPage.dismiss();
        }
    }

    public void openIntent(Intent intent) {
        Bundle extra = intent.getExtras();
        LoadRequest request = UrlUtil.getLoadRequest(sActivity.getContentResolver(), intent);
        // An external view intent whose url the current web tab already shows just reloads that
        // tab.
        boolean transferFlag = isExternalViewIntent(intent);
        Tab tab;
        if (transferFlag && reloadIfSameUrl(request)) {
            tab = tabController.getCurrentTab();
        } else {
            boolean transitionStatus = IntentRouter.isFromShortcut(intent);
            if (extra != null) {
                dismissSmartInputPage();
            }
            // Default flags for intents; the url visit helper value in the
            // _load_url_from_kbrowser_ extra selects another set.
            int flag = -2147483632;
            if (extra != null) {
                try {
                    if (extra.containsKey("_load_url_from_kbrowser_") && extra.get("_load_url_from_kbrowser_")
                            .equals("_load_url_from_kbrowser_url_visit_helper_")) {
                        flag = -2147482624;
                    }
                } catch (BadParcelableException e) {
                    Logger.e("MainController", "extra data error! " + e.toString());
                } catch (Exception e) {
                    Logger.e("MainController", "extra data error! " + e.toString());
                }
            }
            // An open tab switcher is dismissed before the tab opens.
            if (tabSwitchHelper != null && tabSwitchHelper.isShowing()) {
                tabSwitchHelper.dismiss();
            }
            KTabController.OpenParams params = new KTabController.OpenParams();
            // FLAG_FROM_APP is added for external view intents.
            int flags = transferFlag ? flag | KTabController.OpenParams.FLAG_FROM_APP : flag;
            tab = openTab(params.setRequest(request).setFlags(flags));
            // Tabs opened from a shortcut are marked.
            if (transitionStatus && tab != null) {
                tab.markFromIntent();
            }
        }
        if (tab != null) {
            KWebView webview = tab.getWebView();
            if (webview != null) {
                Logger.d("MainController", "default text encoding:" + webview.getSettings().getDefaultTextEncodingName());
            }
            // The address bar is bound to the tab in both branches.
            if (addressBar != null) {
                addressBar.bindTab(tab);
            }
        }
    }

    public void openNewTab(boolean newTabFlag) {
        // Passes a null request, which handleOpenTab treats as having no url unless the flags
        // carry 8.
        loadUrl(null, newTabFlag ? KTabController.OpenParams.FLAG_NEW_TAB : 0, 0);
    }

    public Tab createTab(String url, int settings, int keyguardSecure, int flag, boolean incognito) {
        // Incognito uses its own value in place of FLAG_NEW_TAB, flag is ORed in, and intentFrom
        // is 3.
        return loadUrl(new LoadRequest(url), (incognito ? -1073741824 : KTabController.OpenParams.FLAG_NEW_TAB) | flag, 3);
    }

    public void reopenCurrentTab(boolean incognito) {
        Tab tab = tabController.getCurrentTab();
        // A home tab reopens empty; a web tab without a url takes the address bar url.
        String url = tab.getUrl();
        if (!tab.isHomePage() && TextUtils.isEmpty(url)) {
            url = addressBar.getUrl();
        } else if (tab.isHomePage()) {
            url = "";
        }
        // The page opens in a new tab, the old tab is closed, then another tab is created and
        // attached.
        loadUrl(new LoadRequest(url), incognito ? -2147467264 : -1073725440, 0);
        closeTab(tab);
        attachTab(tabController.createTab(true));
        updateIncognitoMode(incognito);
        // An incognito reopen still records the url in history.
        if (incognito && !TextUtils.isEmpty(url)) {
            history.addVisit(null, url, 0L, "", null, null);
        }
    }

    @Override
    public void onTabGoBack(Tab tab) {
        if (tab == null) {
            return;
        }
        // A child tab not from an external app and not preserved closes and hands back to its
        // parent, with a close animation built from a capture of the child's page.
        if (!tab.isFromExternalApp() && tab.hasOpener() && !tab.isPreserved()) {
            Tab parent = tab.getParent();
            if (parent != null) {
                // Captured before the child is detached and removed.
                Bitmap bitmap = getCurrentWebPageVisibleBitmap();
                detachTab(tab);
                tabController.removeTab(tab);
                tabController.setCurrentTab(parent);
                attachTab(parent);
                if (parent.isHomePage()) {
                    switchToHomePage(false, true);
                } else {
                    switchToWebPage(false, false, null);
                }
                switchAnimation.startCloseTab(bitmap);
                return;
            }
        }
        // External-app tabs first try to go back to the calling app and close; when that fails, or
        // for any other tab, a home tab quits (quit(false) may only show the press-again toast)
        // and a web tab goes home with animation.
        if (tab.isFromExternalApp() ? !moveToBackAndCloseTab(tab) : true) {
            if (tab != null && tab.isHomePage()) {
                quit(false);
            } else {
                pageState = 3;
                switchToHomePage(true, true);
            }
        }
        resetOrientation();
    }

    @Override
    public void onTabGoForward(Tab tab) {
        if (tab == null) {
            return;
        }
        // Going forward from the home page shows the web page in split mode.
        if (tab.isHomePage()) {
            switchToWebPage(true, false, null);
        }
        resetOrientation();
    }

    @Override
    public void onTabGoHome(Tab tab) {
        // A tab already on the home page is left as is.
        if (!tab.isHomePage()) {
            pageState = 3;
            switchToHomePage(true, false);
            updateToolbar();
        }
    }

    /**
     * Moves the task back to the calling app and closes the tab opened by it.
     */
    private boolean moveToBackAndCloseTab(Tab tab) {
        if (tab != null && sActivity != null && tabController != null) {
            boolean result;
            try {
                // If moving the task back throws, the tab stays and false is returned.
                result = sActivity.moveTaskToBack(true);
            } catch (Exception e) {
                DebugLog.e("MainController", "moveTaskToBack " + e.toString());
                return false;
            }
            if (!tab.isRetained() && !tab.isPreserved()) {
                resetTabsExternalFlag();
                // Example: three closable tabs with this one at index 2 gives index 1, closeTab
                // with recover set, then switchTab(1); at index 0 it gives 0. With one closable
                // tab, index stays -1 and a new home tab is created after closing.
                int count = tabController.getClosableTabCount();
                int index = -1;
                if (count > 1) {
                    int current = tabController.indexOf(tab);
                    index = (current == 0) ? 0 : (current - 1);
                }
                closeTab(tab, index, count != 1);
                if (count == 1) {
                    createTab("", 0, -1, 0, false);
                } else {
                    switchTab(index);
                }
            } else {
                // Retained or preserved tabs stay open; only the external flags are cleared.
                resetTabsExternalFlag();
            }
            return result;
        }
        return false;
    }

    public void createNewTab(boolean isIncog) {
        openNewTab(isIncog);
    }

    private void resetOrientation() {
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Whether the intent is a VIEW intent with data sent by another app.
     */
    private boolean isExternalViewIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // External means VIEW with data, not from a shortcut, and not addressed to this app's own
        // package; a null package counts as external.
        boolean transferData = "android.intent.action.VIEW".equals(intent.getAction())
                && (intent.getData() != null);
        boolean transitionStatus = IntentRouter.isFromShortcut(intent);
        if (transferData && !transitionStatus) {
            String pkg = KApplication.getInstance().getPackageName();
            if (!(pkg != null && pkg.equals(intent.getPackage()))) {
                return true;
            }
        }
        return false;
    }

    private boolean isFromShortcut() {
        return sActivity == null ? false : IntentRouter.isLaunchedFromShortcut(sActivity, sActivity.getIntent());
    }

    /**
     * Reloads the current tab if it already shows the requested url.
     */
    private boolean reloadIfSameUrl(LoadRequest request) {
        // A request without a url never matches.
        if (request == null || TextUtils.isEmpty(request.getUrl())) {
            return false;
        }

        String tabUrl = request.getUrl();
        Tab tab = tabController.getCurrentTab();
        // Home tabs never match.
        if (tab == null || tab.isHomePage()) {
            return false;
        }

        String webUrl = tab.getLoadedUrl();
        // One trailing slash is dropped from each side before comparing, so a url with and without
        // its final slash count as the same page.
        if (tabUrl != null && tabUrl.endsWith("/")) {
            tabUrl = tabUrl.substring(0, tabUrl.length() - 1);
        }

        if (webUrl != null && webUrl.endsWith("/")) {
            webUrl = webUrl.substring(0, webUrl.length() - 1);
        }

        // A missing loaded url never matches.
        if (tabUrl != null && !tabUrl.equals(webUrl)) {
            return false;
        }
        // On a match the input page closes and the tab loads its own load params again.
        dismissSmartInputPage();
        tab.getWebView().load(tab.getLoadParams());
        return true;
    }

    private void resetTabsExternalFlag() {
        if (tabController == null) {
            return;
        }

        // Every tab loses its external flag, not only the one closing.
        int size = tabController.getTabCount();
        for (int index = 0; index < size; index++) {
            Tab tab = tabController.getTab(index);
            if (tab != null) {
                tab.setFromExternalApp(false);
            }
        }
    }

    private void addBookmark(String title, String url) {
        FavoritesFactory.get(getContext()).addBookmark(title, url);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return menuHandler.contextItemSelected(item);
    }

    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        return sActivity.startActivityIfNeeded(intent, requestCode);
    }

    public void openNewHomeTab(boolean incognito) {
        pageState = 4;
        createTab("", 0, -1, -2147479552, incognito);
    }

    public void closeTab(Tab tab) {
        closeTab(tab, -1);
    }

    public void closeTab(Tab tab, int position) {
        closeTab(tab, position, false);
    }

    public void closeTab(Tab tab, int index, boolean recover) {
        if (tab == null) {
            return;
        }
        // Compares the closing tab's index with the current index before removing it.
        int tabIndex = tabController.indexOf(tab);
        int current = tabController.getCurrentIndex();
        if (tabIndex == current) {
            // target is an index into the tabs left after the removal. With index -1 it is 0:
            // closing the first tab while others exist selects the tab that followed it.
            // Example: closing the current tab at index 2 of three selects index 0 of the
            // remaining two.
            int target = index == -1 ? 0 : index;
            tabController.removeTab(tab);
            Tab newTab = tabController.getTab(target);
            if (newTab == null) {
                tabController.setCurrentTab(null);
            } else {
                tabController.setCurrentTab(newTab);
                attachTab(newTab);
                // If the new current tab is a home tab, another tab is opened on top unless
                // recover is set or the switcher is open.
                if (isHomeTab(newTab) && !recover && !isTabSwitcherShown()) {
                    createNewTab(false);
                }
            }
        } else {
            // Closing a tab before the current one shifts indices down by one; with index -1 the
            // current index becomes current minus 1, which keeps the same tab current. Example:
            // current 3, closing index 1 gives current 2, the same tab. Closing a tab after the
            // current one changes nothing.
            tabController.removeTab(tab);
            if (tabIndex < current) {
                int target = index == -1 ? current - 1 : index;
                tabController.setCurrentIndex(target);
            }
        }
    }

    public void onNetworkToggle(boolean active) {
        // Repeated values are ignored.
        if (active == networkAvailable) {
            return;
        }
        networkAvailable = active;
        setNetworkAvailable(active);
    }

    public boolean isTabSwitcherShown() {
        if (tabSwitchHelper != null) {
            return tabSwitchHelper.isShowing();
        }
        return false;
    }

    public void hideTabSwitcher() {
        // Both views are shown first, then the web view holder is set by whether the current tab
        // shows a web page.
        setPageVisibility(true, true);
        if (tabSwitchHelper != null) {
            tabSwitchHelper.close();
        }
        Tab tab = tabController.getCurrentTab();
        boolean webShown = !(tab == null || tab.isHomePage());

        if (webViewHolder != null) {
            webViewHolder.setVisibility(webShown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Locks the screen to its current orientation.
     */
    public void lockOrientation() {
        // Rotations 0 and 90 lock to the plain orientation of the current configuration, 180 and
        // 270 to the reverse one. Example: rotation 180 with a portrait configuration locks to
        // reverse portrait.
        int ori = sActivity.getResources().getConfiguration().orientation;
        int rotation = sActivity.getWindowManager().getDefaultDisplay().getRotation();
        int landscape, portrait;

        // API levels up to 8 use the plain constants for the reverse case too.
        if (Build.VERSION.SDK_INT <= 8) {
            portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            portrait = 9; // == SCREEN_ORIENTATION_REVERSE_PORTRAIT
            landscape = 8; // == SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }

        switch (rotation) {
            case android.view.Surface.ROTATION_0:
            case android.view.Surface.ROTATION_90:
                if (ori == Configuration.ORIENTATION_PORTRAIT) {
                    sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case android.view.Surface.ROTATION_180:
            case android.view.Surface.ROTATION_270:
                if (ori == Configuration.ORIENTATION_PORTRAIT) {
                    sActivity.setRequestedOrientation(portrait);
                } else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    sActivity.setRequestedOrientation(landscape);
                }
                break;
        }
    }

    public void unlockOrientation() {
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void showTabSwitcher() {
        // A second call while the switcher shows does nothing.
        if (tabSwitchHelper.isShowing()) {
            return;
        }

        final Tab tab = tabController.getCurrentTab();
        if (tab == null || tab.getWebView() == null) {
            return;
        }

        // A home tab's panel state is saved so it can be restored when the tab returns.
        if (tab.isHomePage()) {
            saveHomeSnapshot(tab);
        }

        if (homePanel != null) {
            homePanel.setActive(false);
        }

        // The tab is paused 300 ms after the switcher opens; runPendingTabSwitchTask may run it
        // earlier.
        pendingTabSwitchTask = new Runnable() {
            @Override
            public void run() {
                tab.onPause();
                pendingTabSwitchTask = null;
            }
        };
        handler.postDelayed(pendingTabSwitchTask, 300L);

        // The orientation stays locked while the switcher shows; onTabSwitcherClosed unlocks it.
        lockOrientation();
        tabSwitchHelper.show();
    }

    private void toggleTabSwitcher() {
        // Used by the tabs button; unlike showTabSwitcher it posts no delayed tab pause, and show
        // is told whether a web page is current.
        if (tabSwitchHelper.isShowing()) {
            return;
        }

        Tab tab = tabController.getCurrentTab();
        if (tab == null || tab.getWebView() == null) {
            return;
        }

        boolean isHome = tab.isHomePage();
        if (isHome) {
            saveHomeSnapshot(tab);
        }

        if (homePanel != null) {
            homePanel.setActive(false);
        }
        lockOrientation();
        tabSwitchHelper.show(!isHome);
        // The info bar counter is reset only outside incognito.
        if (!TabSwitchHelper.isIncognitoMode()) {
            resetInfoBarCount();
        }

        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("action1", "17");
        dataMap.put("action2", "0");
        dataMap.put("action3", "0");
        // Reports 2 for an incognito switcher, 1 otherwise.
        dataMap.put("result", TabSwitchHelper.isIncognitoMode() ? "2" : "1");
        Analytics.report("xpbrowser_setting", dataMap);
    }

    public void onTabSwitcherClosed() {
        if (homePanel != null) {
            homePanel.onTabSwitcherClosed();
        }
        // Runs a pause still pending, refreshes the toolbar and unlocks the orientation; in full
        // screen the tool is hidden again.
        runPendingTabSwitchTask();
        updateToolbar();
        unlockOrientation();
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setHidden(true);
        }
    }

    private void runPendingTabSwitchTask() {
        // Removes the posted copy before running it, so the pause runs only once; the runnable
        // clears the field itself.
        if (pendingTabSwitchTask != null) {
            handler.removeCallbacks(pendingTabSwitchTask);
            pendingTabSwitchTask.run();
        }
    }

    public void getMainViewRect(Rect size) {
        assert size != null;
        size.set(0, 0, rootView.getWidth(), rootView.getHeight());
    }

    public Tab loadUrl(LoadRequest request, int flags, int intentFrom) {
        // Every load reports analytics first and then opens through openTab.
        boolean shouldIntentRes = getContext().getSharedPreferences("is_user_type_to_search", Context.MODE_MULTI_PROCESS).getBoolean("isUser", false);
        byte engineIndex = getSearchEngineIndex(this.settings.getSearchEngine().getShortName());
        // A non-file url ends the current browsing period in the report. Example: 2500 ms since
        // browseStartTime gives 2 s and a report; under 1000 ms gives 0 and no report.
        if (request != null && request.rawUrl != null && !request.rawUrl.startsWith("file://")) {
            long duration = (System.currentTimeMillis() - browseStartTime) / 1000L;
            if (duration > 0L) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("action", "2");
                dataMap.put("source", fromShortcut ? "2" : "3");
                dataMap.put("browsing_time", "" + duration);
                dataMap.put("others_site", "1");
                // Rounded half up to a whole number, so 12.5 becomes 13.
                dataMap.put("scrollpixel", "" + new BigDecimal(scrollDistance).setScale(0, BigDecimal.ROUND_HALF_UP));
                dataMap.put("scrollpercentage", "" + new BigDecimal(0.0).setScale(0, BigDecimal.ROUND_HALF_UP));
                Analytics.report("xpbrowser_active", dataMap);
            }
        }

        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("action", shouldIntentRes ? "5" : "6");
        dataMap.put("engine", "" + (int) engineIndex);
        Analytics.report("xpbrowser_browsing_search", dataMap);
        // The url itself is reported only when the remote setting allows it.
        if (AppSettings.shouldReportUrls() && request != null && request.getUrl() != null) {
            HashMap<String, String> dataMap1 = new HashMap<String, String>();
            dataMap1.put("action", "" + intentFrom);
            dataMap1.put("url", request.getUrl());
            Analytics.report("xpbrowser_url", dataMap1);
        }
        return openTab(new KTabController.OpenParams().setRequest(request).setFlags(flags));
    }

    private Tab openTab(KTabController.OpenParams param) {
        // The second argument says whether the tab opens in front. If a filter swallows command 8,
        // handleOpenTab never runs and getTab returns whatever the params already held.
        executeCommand(8, param, Boolean.valueOf(!param.isBackground()));
        return param.getTab();
    }

    private void handleOpenTab(KTabController.OpenParams param) {
        // Address bar popups close before any tab opens.
        hideAddressBarPopups();
        // Without a url and without flag 8 a home tab opens; otherwise a web tab.
        boolean hasUrl = param.hasUrl() || param.hasFlag(8);
        Tab tab = null;
        if (!hasUrl) {
            tab = openHomeTab(param);
        } else if (hasUrl) {
            tab = openWebTab(param);
        }
        updateToolbar();
        if (maxTabCount < tabController.getTabCount()) {
            maxTabCount = tabController.getTabCount();
        }
        // Stores the new tab on the params, which is how openTab gets it back.
        if (param != null) {
            param.setTab(tab);
        }
        // Resumes the new tab when onResume had no tab to resume.
        if (needsTabResume && tab != null) {
            resumeTab(tab);
            needsTabResume = false;
        }
    }

    // Open a home screen tab
    private Tab openHomeTab(KTabController.OpenParams args) {
        DebugLog.d("initlog", "openHomePage");
        // The home panel must exist before a home tab shows.
        ensureHomePanel();
        boolean inBackground = args.isBackground();
        boolean needAnim = args.isNewTab();
        boolean incognito = TabSwitchHelper.isIncognitoMode();
        // The new tab takes the current incognito mode.
        Tab newTab = tabController.createTab(false, args.getAppId(), null, incognito);

        if (newTab == null) {
            return null;
        }

        if (addressBar != null) {
            addressBar.bindTab(newTab);
        }

        Tab currentTab = tabController.getCurrentTab();
        // The tab is prepared before it can become current.
        tabController.prepareTab(newTab);

        // inBackground holds args.isBackground(). When it is true, the tab is only created and prepared
        // and the current tab stays in front. Otherwise the state of a current home tab is saved
        // first so it can be restored when that tab comes back.
        if (!inBackground) {
            boolean isCurrentHome = currentTab != null ? currentTab.isHomePage() : false;
            if (isCurrentHome) {
                saveHomeSnapshot(currentTab);
            }
            tabController.setCurrentTab(newTab);
            // Example: opening a second tab as a new tab without flag 256 and with the switcher
            // hidden animates; with only one tab there is no animation.
            boolean animate = needAnim && tabController.getTabCount() != 1 && !args.hasFlag(256) && !isTabSwitcherShown();

            // The animation starts from a capture of the previous web page or, when that was a
            // home tab, from the home panel snapshot.
            Bitmap source = animate
                    ? (!isCurrentHome && currentTab != null ? currentTab.getWebView().captureVisibleBitmap(null) : homePanel.getSnapshot())
                    : null;
            attachTab(newTab);
            // The new tab starts with no saved home state.
            homePanel.restoreState(null);
            switchToHomePage(false, true);
            if (animate) {
                switchAnimation.startNewTab(source);
            }
        }
        return newTab;
    }

    private boolean isInternalLoad(String value) {
        // True only for values starting with "_load_url_from_kbrowser_"; null is false.
        return (value != null) ? value.startsWith("_load_url_from_kbrowser_") : false;
    }

    private Tab openWebTab(KTabController.OpenParams args) {
        Tab parent = tabController.getCurrentTab();
        LoadRequest request = args.getRequest();
        String action = args.getAppId();
        // Flags 64 and -2147482624 may turn a new-tab request into reuse of the current home tab,
        // as the comment below describes.
        boolean closeParentTab = args.hasFlag(64);
        boolean closeCurrentTab = args.hasFlag(-2147482624);
        boolean newTab = args.isNewTab();
        boolean inBackground = args.isBackground();
        boolean isAppData = args.isFromApp();
        // newTab starts as args.isNewTab() and decides whether the current tab is reused or a
        // new one is created. It is set back to false, so the current home tab takes the page,
        // with flag 64 on a home tab that has no forward history and is not preserved, or with
        // flag -2147482624 on any home tab.
        if (closeParentTab && parent != null && parent.isHomePage()
                && !parent.canGoForward() && !parent.isPreserved()) {
            newTab = false;
        }
        if (closeCurrentTab && parent != null && parent.isHomePage()) {
            newTab = false;
        }

        boolean incognito = TabSwitchHelper.isIncognitoMode();
        String originalValue = (request != null) ? request.getUrl() : "";
        initIconDatabase();
        Tab tab;
        // Reusing the current tab: flag 4 clears its history, a home tab with forward history
        // clears its forward entries, and the tab is unhidden.
        if (!newTab && parent != null) {
            if (args.hasFlag(4)) {
                parent.setClearHistory(true);
            }
            if (parent.isHomePage() && parent.canGoForward()) {
                parent.setClearForward(true);
            }
            parent.setHidden(false);
            tab = parent;
        } else {
            // The opener is the current tab unless the load came from an app, from an internal
            // load id, or with flag -2147467264.
            Tab opener = (!isAppData && !isInternalLoad(action) && !args.hasFlag(-2147467264)) ? parent : null;
            tab = tabController.createTab(opener, false, action, originalValue, incognito);
            if (addressBar != null) {
                addressBar.bindTab(tab);
            }
        }
        boolean mainTab;
        if (tab != null) {
            // Captured before the load changes the tab's kind.
            boolean tabWasHome = tab.isHomePage();
            tabController.registerTab(tab);
            tab.setFromExternalApp(isAppData);
            // The new tab becomes a child of the current one only when it is a separate,
            // non-standalone tab not from an app and without either of these flags; onTabGoBack
            // uses this link to return to the parent.
            if (parent != null && tab != parent && !isAppData && !tab.isStandalone()
                    && !args.hasFlag(-2147467264) && !args.hasFlag(-1073709056)) {
                parent.addChild(tab);
            }
            // inBackground holds args.isBackground(). A background tab is added without becoming
            // current and is not attached to the web view holder.
            if (inBackground) {
                tabController.addTab(tab, false, false);
                mainTab = false;
            } else {
                tabController.addTab(tab, true, false);
                tabController.setCurrentTab(tab);
                // Flags 4, 32 and -2147467264 each turn the switch animation off.
                boolean showAnim = !args.hasFlag(4) && !args.hasFlag(32) && !args.hasFlag(-2147467264);
                // Loads from apps never animate; newTab is passed as the animated choice.
                switchToWebPage(!isAppData ? showAnim : false, newTab, null);
                mainTab = true;
            }
            // With flag -2147467264 the tab loads with the parent's navigation state.
            if (args.hasFlag(-2147467264) && parent != null) {
                tab.load(request, tabWasHome, incognito, parent.getNavigationState(), args.hasFlag(8), closeParentTab);
            } else {
                tab.load(request, tabWasHome, incognito, args.hasFlag(8), closeParentTab);
            }
        } else {
            mainTab = false;
        }

        // Only a foreground tab is attached to the holder.
        if (mainTab && tab != null) {
            attachTab(tab);
        }

        // Flag 131076 marks the tab as opened from a search.
        if (args.hasFlag(131076)) {
            tab.setOpenedFromSearch(true);
        }
        return tab;
    }

    private void share() {
        // Source 1; the home page shares empty text.
        ShareUtil.setSource(1);
        if (isHomePage()) {
            ShareUtil.share(sActivity, "", "", false);
        } else if (getCurrentWebView() != null) {
            ShareUtil.share(sActivity, getCurrentWebView().getUrl(), getCurrentTitle(), false);
        }
    }

    @Override
    public Context getContext() {
        return sActivity;
    }

    @Override
    public Bitmap getHomeSnapshot() {
        tabController.getCurrentTab();
        return homePanel != null ? homePanel.getSnapshot() : null;
    }

    @Override
    public void attachTab(Tab tab) {
        if (tab == null) {
            return;
        }

        KWebView webView = tab.getWebView();
        // The attached flag is set even when the tab has no web view yet.
        tab.setAttached(true);
        // A tab already in the holder stays where it is.
        if (webView != null && webViewHolder != null && webView.getParent() == null) {
            webViewHolder.addView(webView);
            // Full-screen status follows the newly added web view.
            setFullScreenWebView(tab);
        }

        // The current tab refreshes and the toolbar updates on every attach.
        if (tabController.getCurrentTab() != null) {
            tabController.getCurrentTab().refreshState();
        }
        updateToolbar();
    }

    @Override
    public void addWebView(KWebView webView) {
        if (webViewHolder != null) {
            webViewHolder.addView(webView);
        }
    }

    @Override
    public void onTabCountChanged(int showMax) {
        // The home panel and the address bar both show the count.
        if (homePanel != null) {
            homePanel.setTabCount(showMax);
        }

        if (addressBar != null) {
            addressBar.setTabCount(showMax);
        }
    }

    public void setPrivateBrowsing(boolean active) {
        if (addressBar != null) {
            addressBar.setIsPrivateBrowsing(active);
        }
    }

    public void updateIncognitoMode(boolean purge) {
        // In full screen the tool is hidden.
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setHidden(true);
        }
        // Only once the web view manager exists: the shared web view state is cleared and the
        // manager gets purge as its incognito setting.
        if (WebViewManager.isInitialized()) {
            BrowserApp.getInstance().getCore().getWebViewState().clear();
            WebViewManager.getInstance(getContext()).setIncognito(purge);
        }
    }

    private void saveHomeSnapshot(Tab tab) {
        // Without a home panel there is no state to save.
        if (homePanel == null) {
            return;
        }
        tab.setHomeState(homePanel.getState());
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Below API 23 the input page moves down by the action bar height and the action bar
        // background is brought to the front and shown; onActionModeFinished undoes both.
        if (Build.VERSION.SDK_INT < 23 && smartInputPage != null && smartInputPage instanceof View) {
            ((View) smartInputPage).setTranslationY(actionBarHeight);
            if (actionBarBackground != null) {
                actionBarBackground.bringToFront();
                actionBarBackground.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT < 23 && smartInputPage != null && smartInputPage instanceof View) {
            ((View) smartInputPage).setTranslationY(0.0F);
            if (actionBarBackground != null) {
                actionBarBackground.setVisibility(View.GONE);
            }
        }
    }

    public final void addCommandFilter(Command.Filter filter) {
        commandFilters.add(filter);
    }

    public final void removeCommandFilter(Command.Filter filter) {
        commandFilters.remove(filter);
    }

    /**
     * Runs a command unless one of the filters intercepts it.
     */
    public final void executeCommand(int id, Object... param) {
        // Filters are asked in insertion order; the first that returns true cancels the command,
        // and then no filter gets onPostCommand either.
        for (Command.Filter filter : commandFilters) {
            if (filter.onPreCommand(id, param)) {
                return;
            }
        }
        switch (id) {
            case 1:
                reloadCurrentPage();
                break;
            case 2:
                loadCurrentTab();
                break;
            case 3:
                onGoBack();
                break;
            case 4:
                onGoForward();
                break;
            case 5:
                onGoHome();
                break;
            case 6:
                onShowMenu();
                break;
            case 7:
                // Command 7 is ignored while input is blocked.
                if (!inputBlocked) {
                    onShowTabs();
                }
                break;
            case 8:
                // Command 8 expects OpenParams as its first argument; the other commands with
                // arguments expect a String, a Message or an Integer as cast here.
                handleOpenTab((KTabController.OpenParams) param[0]);
                break;
            case 9:
                openUrl((String) param[0]);
                break;
            case 10:
            case 11:
            case 12:
            case 20:
                handleWebViewMessage((Message) param[0]);
                break;
            case 13:
                openUrlInNewWindow((String) param[0]);
                break;
            case 14:
                downloadPicture((String) param[0]);
                break;
            case 15:
                showCurrentPageInfo();
                break;
            case 16:
                addCurrentToFavorites();
                break;
            case 17:
                addCurrentPageBookmark();
                break;
            case 18:
                shareText((String) param[0]);
                break;
            case 19:
                shareCurrentUrl();
                break;
            case 21:
                onMenuItemClicked(((Integer) param[0]).intValue());
                break;
            case 22:
                openUrlIncognito((String) param[0]);
                break;
            case 23:
                shareAsText((String) param[0]);
                break;
            default:
                break;
        }
        // After dispatch every filter gets onPostCommand, for unknown ids as well.
        for (Command.Filter filter : commandFilters) {
            filter.onPostCommand(id, param);
        }
    }

    private void hideAddressBarPopups() {
        if (addressBar != null) {
            // Each closed popup or download layout is logged.
            if (addressBar.isPopupShown()) {
                addressBar.dismissPopup();
                StatsEventF.log(StatsEventF.addressPopupHidden);
            }

            if (addressBar.isDownloadLayoutShown()) {
                addressBar.setAddressBarDownloadLayoutVisibility(View.GONE);
                StatsEventF.log(StatsEventF.downloadLayoutHidden);
            }
        }
    }

    private void applyNightMode(boolean isNight) {
        // The download button switches theme only while its layout is showing.
        if (addressBar != null && addressBar.isDownloadLayoutShown()) {
            addressBar.setAddressBarDownloadButtonNightMode(isNight);
        }

        if (addressBarMask != null) {
            addressBarMask.setBackgroundColor(sActivity.getResources().getColor(ThemeColors.getColorRes(isNight ? 256 : 0, 4)));
        }

        // Every tab's web view is notified, not only the current one.
        for (int i = 0; i < tabController.getTabCount(); i++) {
            KWebView webView = tabController.getTab(i).getWebView();
            if (webView != null) {
                webView.notifyStateChanged(isNight, false);
            }
        }
    }

    private void onGoBack() {
        Tab tab = tabController.getCurrentTab();
        hideAddressBarPopups();
        boolean isLastHomePage = false;
        boolean canGoBack = true;
        if (tab != null) {
            // Whether the tab is on its last home page.
            isLastHomePage = (tab.getState() == Tab.State.STATE_LAST_HOME_PAGE);
            canGoBack = tab.canGoBack();
        }

        // Saves the current url before going back when the tab has history to go back to.
        if (addressBar != null && tab != null && canGoBack) {
            savedUrl = tab.getUrl();
            savedRealUrl = "";

            if (savedUrl == null) {
                savedUrl = "";
            }
        }

        // When back leaves the history on the last home page or a non-preserved tab, the info bar
        // counter is reset and the saved urls cleared.
        if (addressBar != null && tab != null && !canGoBack && (isLastHomePage || !tab.isPreserved())) {
            resetInfoBarCount();
            savedUrl = "";
            savedRealUrl = "";
        }
        if (tab != null) {
            tab.goBack();
        }
        updateToolbar();
    }

    private void onGoForward() {
        hideAddressBarPopups();
        Tab tab = tabController.getCurrentTab();
        if (tab != null) {
            tab.goForward();
        }
        updateToolbar();
    }

    private void onGoHome() {
        hideAddressBarPopups();
        Tab current = tabController.getCurrentTab();

        ensureHomePanel();

        // No tab at all creates a home tab; a web tab goes home; a home tab is left as is. The
        // saved urls are cleared in every case.
        if (current == null) {
            createTab("", 0, -1, -2147479552, false);
            resetInfoBarCount();
        } else if (!current.isHomePage()) {
            current.goHome();
            updateToolbar();
            resetInfoBarCount();
        }
        savedUrl = "";
        savedRealUrl = "";
    }

    public void setAddressBarVisible(boolean visible) {
        if (addressBar == null) {
            return;
        }
        if (visible) {
            // Visibility changes only when it differs; showing also sets alpha back to 1.
            if (addressBar.getVisibility() != View.VISIBLE) {
                addressBar.setVisibility(View.VISIBLE);
                addressBar.setAlpha(1.0F);
            }
        } else if (addressBar.getVisibility() != View.GONE) {
            addressBar.setVisibility(View.GONE);
        }
    }

    private void resetInfoBarCount() {
        // Resets only while the count is below 3, so a counter that has reached 3 stays.
        if (InfoBarManager.counter.getCount() < 3) {
            InfoBarManager.counter.reset("");
        }
    }

    private void onShowTabs() {
        showTabSwitcher();
        // Showing the switcher away from a web page reports the browsing time so far.
        if (tabController.getCurrentTab() != null && tabController.getCurrentTab().getState() != Tab.State.STATE_WEB_PAGE) {
            long duration = (System.currentTimeMillis() - browseStartTime) / 1000L;
            if (duration > 0L) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("action", "2");
                dataMap.put("source", fromShortcut ? "2" : "3");
                dataMap.put("browsing_time", "" + duration);
                dataMap.put("others_site", "1");
                dataMap.put("scrollpixel", "" + new BigDecimal(scrollDistance).setScale(0, BigDecimal.ROUND_HALF_UP));
                dataMap.put("scrollpercentage", "" + new BigDecimal(0.0).setScale(0, BigDecimal.ROUND_HALF_UP));
                Analytics.report("xpbrowser_active", dataMap);
            }
        }
    }

    private void openUrl(String url) {
        openUrlInNewTab(url, false);
    }

    private void handleWebViewMessage(Message msg) {
        // Forwarded only while a current web view exists.
        KWebView web = getCurrentWebView();
        if (web != null) {
            web.handleMessage(msg);
        }
    }

    private void openUrlInNewWindow(String data) {
        loadUrl(new LoadRequest(data), -2147483520, 0);
    }

    private boolean isBase64Image(String value) {
        // Either a data url mentioning base64 or the http base64 prefix; empty or null text is
        // neither.
        if (!TextUtils.isEmpty(value)) {
            if (value.startsWith("data:") && value.contains("base64")) {
                return true;
            }
            if (value.startsWith("http://base64/")) {
                return true;
            }
        }
        return false;
    }

    public void startImageDownload() {
        // Reads only the stored fields, so it can run after the permission prompt.
        downloadHandler.downloadImage(RequestPermission.hostActivity, downloadUrl, downloadUserAgent, null, null, 0L, downloadReferer);
    }

    /**
     * Adds the quick site in the intent (url, title, edit_pos) to the home page.
     */
    public void forwardIntent(Intent intent) {
        if (homeView != null) {
            homeView.addQuickSite(intent);
        }
    }

    public void requestImageDownload(Activity hostActivity, String url, String userAgent, String referer) {
        // Stored before any check, because startImageDownload reads only the fields.
        downloadUserAgent = userAgent;
        downloadUrl = url;
        downloadReferer = referer;
        // A base64 image goes through requestDownload with the base64_image type.
        if (isBase64Image(url)) {
            // a base64 image is saved without the network download
            requestDownload(hostActivity, "base64_image", null, url, userAgent, null, null, 0L, referer);
        } else {
            // Records readRequestCode as the pending request before checking the permission.
            RequestPermission.getInstance().setPendingRequestCode(RequestPermission.readRequestCode);
            RequestPermission.getInstance().setHostActivity(hostActivity);
            boolean hasPermission = RequestPermission.getInstance().checkPermissions(RequestPermission.storagePermissions);
            if (!hasPermission) {
                RequestPermission.getInstance().showPermissionDialog(RequestPermission.storagePermissions);
            } else {
                startImageDownload();
            }
        }
    }

    public void downloadPicture(String url) {
        KWebView webView = getCurrentWebView();
        // User agent and referer come from the current web view.
        requestImageDownload(null, url, webView.getSettings().getUserAgentString(), webView.getUrl());
    }

    public DownloadHandler getDownloadHandler() {
        return downloadHandler;
    }

    private void showCurrentPageInfo() {
        showPageInfo(getTabController().getCurrentTab(), false);
    }

    private void addCurrentToFavorites() {
        LoadRequest.normalizeUrl(getCurrentWebView().getUrl());
        FavoritesFactory.get(getContext()).addCurrentPage();
    }

    private void addCurrentPageBookmark() {
        // Bookmarks the current page under its title and normalized url.
        addBookmark(tabController.getCurrentTab().getWebView().getTitle(), LoadRequest.normalizeUrl(getCurrentWebView().getUrl()));
    }

    private void shareText(String shareText) {
        ShareUtil.share(sActivity, shareText, null, false);
    }

    private void shareAsText(String shareText) {
        ShareUtil.share(sActivity, shareText, null, true);
    }

    private void shareCurrentUrl() {
        ShareUtil.share(sActivity, getCurrentWebView().getUrl(), getCurrentTitle(), false);
    }

    private void openUrlIncognito(String url) {
        openInIncognitoTab(url);
    }

    private void reloadCurrentPage() {
        KWebView view = getCurrentWebView();
        // Marks the tab as reloading after the reload starts.
        if (view != null) {
            view.reload();
            tabController.getCurrentTab().setReloading(true);
        }
    }

    private void loadCurrentTab() {
        Tab current = getTabController().getCurrentTab();
        // Loads the tab's own load params again.
        if (current != null) {
            current.getWebView().load(current.getLoadParams());
        }
    }

    @Override
    public void onFullScreenEntered() {
        setAddressBarVisible(false);
    }

    @Override
    public void onFullScreenExited() {
        // The bar comes back only for web pages; the home page keeps it hidden.
        setAddressBarVisible(isWebPageShown());
    }

    public void setFullScreenWebView(Tab tab) {
        // Does nothing before the constructor creates the full-screen status.
        if (fullScreenStatus != null)
            fullScreenStatus.setWebView(tab.getWebView().getWebView());
    }

    private void saveHomeScreenshot() {
        // Skipped in night mode.
        if (homePanel != null && !BrowserSettings.getInstance().isNightMode()) {
            HomeScreenShotLoadManager.getInstance().saveHomeScreenshot(sActivity, homePanel.getHomeView());
        }
    }

    public final FullScreenStatus getFullScreenStatus() {
        return fullScreenStatus;
    }

    public final void onHomePageTouched() {
        fullScreenStatus.handleHomePageTouch();
    }

    /**
     * Receives the state broadcasts of the download service.
     */
    private void registerDownloadReceiver() {
        // The filter matches the action the download service broadcasts.
        IntentFilter downloadIntentFilter = new IntentFilter();
        downloadIntentFilter.addAction("xpdownloader_action_broadcast");
        // Registered once per controller; onDestroy unregisters it.
        if (downloadReceiver != null) {
            return;
        }
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Types: 1 status change, 2 progress, 3 quit request, 4 task completion, 5
                    // media scan, 6 reads its extras without acting, 7 finished files; others are
                    // logged.
                    int broadcastType = intent.getIntExtra("xpdownloader_broadcast_type", -1);
                    long id = intent.getLongExtra("xpdownloader_id", -1L);
                    if (broadcastType == 1) {
                        int reason = intent.getIntExtra("download_reason", -1);
                        int status = intent.getIntExtra("xpdownloader_status", -1);
                        // Status and reason go to the download manager for the task id.
                        DownloadService.getInstance().downloadManager.onTaskStatusChanged(id, status, reason);
                    } else if (broadcastType == 2) {
                        long currentBytes = intent.getLongExtra("xpdownloader_current_bytes", -1L);
                        long totalBytes = intent.getLongExtra("xpdownloader_total_bytes", -1L);
                        long speedBytes = intent.getLongExtra("xpdownloader_speed_bytes", -1L);
                        // Progress counts and speed go to the download manager.
                        DownloadService.getInstance().downloadManager.onProgressChanged(id, currentBytes, totalBytes, speedBytes);
                    } else {
                        int i = 0;
                        if (broadcastType == 3) {
                            intent.getLongExtra("xpdownloader_task_count", 0L);
                            boolean param1 = intent.getBooleanExtra("xpdownloader_task_count_param1", false);
                            // param1 is passed as isClearBrowsingHistory, which skips the
                            // press-again toast.
                            confirmQuit(false, param1);
                        } else if (broadcastType == 4) {
                            boolean result = intent.getBooleanExtra("xpdownloader_item_add_ret", false);
                            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("xpdownloader_item_info");
                            // Completion hands the result and the item info to the download
                            // manager.
                            DownloadService.getInstance().downloadManager.onTaskCompleted(result, id, info);
                        } else if (broadcastType == 5) {
                            DownloadManagerImp.scanFile(intent.getStringExtra("xpdownloader_dest_path"));
                        } else if (broadcastType == 6) {
                            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("xpdownloader_item_info");
                            intent.getBooleanExtra("virus_status_desisopen", false);
                        } else if (broadcastType == 7) {
                            // Each non-empty finished path is added to the album and gets a
                            // finished hint for its file type.
                            ArrayList<String> paths = intent.getStringArrayListExtra("xpdownloader_item_type");
                            intent.getIntExtra("xpdownloader_item_num", 0);
                            if (paths != null) {
                                for (; i < paths.size(); i++) {
                                    if (!TextUtils.isEmpty(paths.get(i))) {
                                        File file = new File(paths.get(i));
                                        String fileType = FileTypeUtil.getFileType(paths.get(i));
                                        AlbumDataManager.processFile(context, file, AlbumDataManager.SOURCE_DOWNLOAD);
                                        DownloadManagerImp.showFinishedHint(fileType);
                                    }
                                }
                            }
                            // The latest image, video and file names are stored only when present.
                            String latestImage = intent.getStringExtra("xpdownloader_lastest_image");
                            if (!TextUtils.isEmpty(latestImage)) {
                                BrowserSettings.getInstance().setLatestDownloadImageName(latestImage);
                            }
                            String latestVideo = intent.getStringExtra("xpdownloader_lastest_video");
                            if (!TextUtils.isEmpty(latestVideo)) {
                                BrowserSettings.getInstance().setLatestDownloadVideoName(latestVideo);
                            }
                            String latestOther = intent.getStringExtra("xpdownloader_lastest_other_file");
                            if (!TextUtils.isEmpty(latestOther)) {
                                BrowserSettings.getInstance().setLatestDownloadFileName(latestOther);
                            }
                            // The activity refreshes its download views.
                            if (sActivity != null) {
                                ((BrowserActivity) sActivity).refreshDownloads();
                            }
                        } else {
                            Logger.d("MainController", "Service broadcast type unknown:" + broadcastType);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // RECEIVER_NOT_EXPORTED exists from API 33. Below it, the signature permission that only
        // this app holds keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= 33) {
            BrowserActivity.getInstance().registerReceiver(downloadReceiver, downloadIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            BrowserActivity.getInstance().registerReceiver(downloadReceiver, downloadIntentFilter,
                    BrowserActivity.getInstance().getPackageName() + ".permission.DOWNLOAD_BROADCAST", null);
        }
    }

    private void finishInitUI(boolean fromShortcutLaunch) {
        DebugLog.d("initlog", "finishInitUI start");
        // The main content must exist before the home panel and tab restore below.
        inflateMainContent();
        // Trace: a first launch never creates the panel here; with restore on it is created; with
        // restore off and a shortcut launch it waits behind the need-init flag.
        boolean showHome = SessionRestorer.isRestoreEnabled(restoredFromState) ? true : !fromShortcutLaunch;
        if (firstLaunch ? false : showHome) {
            createHomePanel();
        } else {
            BrowserSettings.getInstance().setNeedInitHomeView(true);
        }
        // Runs in the background; tabsRestored gates view intents until it finishes.
        restoreTabsAsync(restoredFromState);
        LaunchState.record(getClass().getSimpleName() + ",finishInitUI", 2);
        // Input unblocks here unless the data loading view is showing.
        if (!dataLoadingShown) {
            setInputBlocked(false);
        }
        // The receiver is registered once the main content exists.
        registerDownloadReceiver();
        DebugLog.d("initlog", "finishInitUI end");
    }

    private boolean isIntentAction(String action, Intent intent) {
        return intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(action);
    }

    private void setCrashReportWebViewVersion(String version) {
        try {
            // Passes the WebView version to the service through a start intent.
            if (KApplication.getInstance().getApplicationContext() != null) {
                Intent intent = new Intent(KApplication.getInstance().getApplicationContext(), KBrowserService.class);
                intent.setAction("SET_CRASH_REPORT_WEBVIEW_VERSOIN");
                intent.putExtra("crash_webview_version", version);
                KApplication.getInstance().getApplicationContext().startService(intent);
            }
        } catch (Exception e) {
            DebugLog.e("MainController", e.toString());
        }
    }

    private void initDeferred() {
        // The block runs once; the cache event below is posted on every call.
        if (!deferredInitDone) {
            deferredInitDone = true;
            privateBrowsingEngine = new PrivateBrowsingEngine();
            adBlocker = new PBAdBlocker(this);
            // The ad blocker turns on only when the remote setting makes it available.
            if (AppSettings.getInstance().isAdBlockAvailable()) {
                enableAdBlocker();
                setAdBlockEnabled(true);
            } else {
                setAdBlockEnabled(false);
            }
            LanguageCountry.getInstance().init(getContext());
            frequentlyVisitRemind.start(getContext());
            HomepageOperationStats.logActionWithSource((byte) 1, (byte) 1);
            // The exit animation views are looked up here, so the quit dialog and
            // playExitAnimation need this step first.
            exitAnimationContainer = rootView.findViewById(R.id.exit_animation_container);
            exitAnimationView = (LottieAnimationView) rootView.findViewById(R.id.exit_animation_view);
            // A background thread waits 3 s, reads the system WebView package version and gives
            // name and code to the crash reporter and the service; any failure, including no
            // current web view, is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000L);
                        PackageInfo packageInfo = getCurrentAndroidWebView().getContext().getPackageManager()
                                .getPackageInfo("com.google.android.webview", 0);
                        String versionName = packageInfo.versionName;
                        int versionCode = packageInfo.versionCode;
                        CrashReporter.getInstance(KApplication.getInstance()).setWebViewVersion(versionName + "+" + versionCode);
                        setCrashReportWebViewVersion(versionName + "+" + versionCode);
                    } catch (Exception e) {
                    }
                }
            }, "CrashWebViewVersion").start();
        }
        eventBus.post(new CacheEvent());
    }

    private void postInit() {
        // Runs once; later calls return at once.
        if (initialized) {
            return;
        }
        Logger.i("MainController", "postInit");
        fraudPrevention = BrowserSettings.getInstance().isFraudPrevention();
        LaunchState.begin(2);
        // A launcher start without saved state puts off the heavy steps: first to the decor view's
        // queue, then one more turn of the main looper.
        if (!restoredFromState && openFromLauncher()) {
            sActivity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initDeferred();
                            handleLaunchIntent(sActivity.getIntent());
                            onPostInitUI();
                        }
                    });
                }
            });
        } else {
            initDeferred();
            handleLaunchIntent(sActivity.getIntent());
            onPostInitUI();
        }
        // initialized turns true at once, before the deferred steps run, so the calls below and
        // any intent arriving meanwhile see the controller as ready.
        initialized = true;
        // Replays a parked intent, then handles widget and assist launches.
        handlePendingIntent();
        handleWidgetSearchIntent();
        handleAssistIntent();
        allowAsyncTaskThreadTimeout();
        LaunchState.end(0);
    }

    static void allowAsyncTaskThreadTimeout() {
        // Lets even core AsyncTask threads end after 2 seconds idle, when the executor is a
        // ThreadPoolExecutor.
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).allowCoreThreadTimeOut(true);
            ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setKeepAliveTime(2L, TimeUnit.SECONDS);
        }
    }

    private void onPostInitUI() {
        // Nothing happens before the tab controller exists.
        KTabController controller = getTabController();
        if (controller == null) {
            return;
        }
        Tab tab = controller.getCurrentTab();
        if (tab != null) {
            resumeTab(tab);
        }
        // The update check needs the setting and a connection.
        if (BrowserSettings.getInstance().isUpdateCheckEnabled() && DeviceEnvironment.isNetworkConnected(sActivity)) {
            UpdateChecker.check();
        }
        BrowserApp.getInstance().onPostInit();
        registerForKeyConfigChange();
        checkDailyTask();
        checkScheduledTask();
        initApplicationContext();
        TabMonitor.getInstance().init(tabController, sActivity);
        GlueInitializer.getInstance().start();
        runScheduledReport();
        if (firstLaunch) {
            runScheduledReport();
        }
        KBrowserService.setCopyToOpenEnabled(KApplication.getInstance(), true);
        // The service hands back what finished while the UI was away (broadcast type 7).
        Context appContext = KApplication.getInstance().getApplicationContext();
        appContext.startService(new Intent(appContext, KBrowserService.class).setAction("UPDATE_POST_UI_FINISH"));
        // The guide shows last, after the rest of the post-init work.
        showGuideView();
    }

    /**
     * Shows a returning user where the tabs are, until the tabs button has been used. Back, the
     * home key, a tap or 8 seconds remove it (removeGuideView).
     */
    private void showGuideView() {
        // Shown only on a later launch, once, with a root view, while the long-press tip is still
        // on.
        if (firstLaunch || guideView != null || rootView == null
                || !BrowserSettings.getInstance().isLongPressCloseTabTips()) {
            return;
        }
        // guideLock makes adding the guide and registering the receiver one step against
        // removeGuideView.
        synchronized (guideLock) {
            guideView = sActivity.getLayoutInflater().inflate(R.layout.old_user_guide, rootView, false);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeGuideView();
                }
            });
            rootView.addView(guideView);
            IntentFilter filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            // From API 33 the export flag must be given when registering.
            if (Build.VERSION.SDK_INT >= 33) {
                sActivity.registerReceiver(closeSystemDialogsReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                sActivity.registerReceiver(closeSystemDialogsReceiver, filter);
            }
            // Re-armed so removeGuideView unregisters this registration exactly once.
            receiverUnregistered = false;
        }
        OldUserGuideStats.logOldUserGuide(1);
        // The guide removes itself after 8 seconds unless removed earlier.
        handler.postDelayed(removeGuideRunnable, 8000L);
    }

    private boolean openFromLauncher() {
        // Only MAIN or the app's own main action count as a launcher start; a failure counts as
        // not.
        try {
            Intent intent = sActivity.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    return action.equals("android.intent.action.MAIN")
                            || action.equals("com.galvano.browser.action.MAIN");
                }
            }
        } catch (Exception e) {
            if (DebugLog.debugEnabled) {
                DebugLog.e("MainController", "openFromLauncher getIntent" + e.toString());
            }
        }
        return false;
    }

    private void handlePendingIntent() {
        // Acts only while paused is true and clears it, so it runs once per resumed period.
        if (!paused) {
            return;
        }
        paused = false;
        if (pendingIntent != null) {
            if (pendingIntentRunnable != null) {
                sActivity.getWindow().getDecorView().removeCallbacks(pendingIntentRunnable);
            }
            // A queued replay is replaced, and the intent runs 200 ms later through onNewIntent.
            pendingIntentRunnable = new IntentRunnable(pendingIntent);
            sActivity.getWindow().getDecorView().postDelayed(pendingIntentRunnable, 200L);
            pendingIntent = null;
        }
    }

    private void handleWidgetSearchIntent() {
        Intent intent = sActivity.getIntent();
        // The action is cleared so the widget launch is handled only once.
        if (intent != null && "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(intent.getAction()) && addressBar != null) {
            intent.setAction("");
            addressBar.showInput(AddressBar.InputSource.CLICK_WIDGET.ordinal());
        }
    }

    private void handleAssistIntent() {
        Intent intent = sActivity.getIntent();
        if (intent != null && "android.intent.action.ASSIST".equals(intent.getAction()) && addressBar != null) {
            intent.setAction("");
            addressBar.showInput(AddressBar.InputSource.SLIDEUP_HOME_KEY.ordinal());
        }
    }

    /**
     * Reads the cached tabs in the background and restores them on the UI thread.
     */
    private void restoreTabsAsync(boolean restored) {
        // With restore off the restore counts as done at once.
        if (!SessionRestorer.isRestoreEnabled(restored)) {
            tabsRestored = true;
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The disk cache is read off the UI thread.
                    final TabsSnapshot snapshot = (TabsSnapshot) DiskCache.getInstance()
                            .get("disk_cache_for_tabs");
                    if (snapshot != null) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The restore is skipped when the controller is not initialized.
                                // tabsRestored is set first in either case, so a skipped or failed
                                // restore still lets view intents through.
                                tabsRestored = true;
                                if (initialized) {
                                    try {
                                        restoreTabs(snapshot);
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                        });
                    } else {
                        tabsRestored = true;
                    }
                } catch (ClassCastException e) {
                    tabsRestored = true;
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean restoreTabs(TabsSnapshot snapshot) {
        // An invalid snapshot or one with no tabs restores nothing.
        if (!TabsSnapshot.isValid()) {
            return false;
        }
        if (snapshot == null) {
            return false;
        }
        if (hasTabs(snapshot) && restoreSession(snapshot)) {
            onSessionRestored();
            return true;
        }
        return false;
    }

    private boolean restoreSession(TabsSnapshot snapshot) {
        // The restorer is created on first use and kept for onDestroy to detach.
        if (sessionRestorer == null) {
            sessionRestorer = new SessionRestorer(this);
        }
        if (sessionRestorer != null) {
            return sessionRestorer.restore(snapshot);
        }
        return false;
    }

    private boolean hasTabs(TabsSnapshot snapshot) {
        return snapshot != null && snapshot.getTabCount() > 0;
    }

    private void onSessionRestored() {
        // The parked launch intent opens after the session is back, then the restored current tab
        // is attached.
        openLaunchIntent(pendingIntent);
        onTabsRestored();
    }

    private void setTabCacheForeground(boolean foreground) {
        // The scheduler is created on first use.
        if (tabCacheScheduler == null) {
            tabCacheScheduler = new TabCacheScheduler(tabController);
        }
        tabCacheScheduler.setForeground(foreground);
    }

    private void initUI() {
        // System settings for the clipboard load on their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClipboardUtil.initSystemSettings((Context) sActivity);
            }
        }, "UI-InitSysSetting").start();
        // A fresh start with the screenshot shown and no data loading hands both steps to
        // LaunchManager; otherwise they run now.
        if (!restoredFromState && showScreenshot && !dataLoadingShown) {
            new LaunchManager().start(new LaunchManager.OnInitUIListener() {
                @Override
                public void onInitUI() {
                    finishInitUI(false);
                }

                @Override
                public void onPostInit() {
                    postInit();
                }
            }, rootView);
        } else {
            finishInitUI(fromShortcut);
            postInit();
        }
    }

    private void handleLaunchIntent(Intent intent) {
        // With restore on, a fresh launch parks the intent for onSessionRestored and a restored
        // state drops it; with restore off it opens now.
        if (SessionRestorer.isRestoreEnabled(restoredFromState)) {
            if (!restoredFromState) {
                this.pendingIntent = intent;
            }
        } else {
            openLaunchIntent(intent);
        }
    }

    private void handleViewIntent(Intent intent) {
        // Parked until tabs are restored; the view is reported either way.
        if (!tabsRestored) {
            this.pendingIntent = intent;
        } else {
            openIntent(intent);
        }
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("action", "2");
        dataMap.put("source", fromShortcut ? "2" : "3");
        dataMap.put("browsing_time", "0");
        dataMap.put("others_site", "0");
        dataMap.put("scrollpixel", "0");
        dataMap.put("scrollpercentage", "0");
        Analytics.report("xpbrowser_active", dataMap);
    }

    private void openLaunchIntent(Intent intent) {
        // A null intent does nothing.
        if (intent == null) {
            return;
        }
        // The intent leaves pendingIntent and its queued replay is canceled, so it opens only
        // once.
        pendingIntent = null;
        if (sActivity != null && pendingIntentRunnable != null) {
            sActivity.getWindow().getDecorView().removeCallbacks(pendingIntentRunnable);
            pendingIntentRunnable = null;
        }
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("action", "1");
        dataMap.put("source", fromShortcut ? "2" : "3");
        dataMap.put("browsing_time", "0");
        dataMap.put("others_site", "0");
        dataMap.put("scrollpixel", "0");
        dataMap.put("scrollpercentage", "0");
        Analytics.report("xpbrowser_active", dataMap, true);
        // With restore on start and the controller ready, the intent opens only when no tab
        // exists; in all other cases it opens.
        if (BrowserSettings.getInstance().isRestoreTabOnStart()) {
            if (initialized) {
                if (getCurrentTab() == null) {
                    openIntent(intent);
                }
            } else {
                openIntent(intent);
            }
        } else {
            openIntent(intent);
        }
    }

    @Override
    public void setHomeOffset(float offset) {
        if (homePanel != null) {
            homePanel.setTranslation(offset);
        }
    }

    @Override
    public void setHomeAlpha(float alpha) {
        if (homePanel != null) {
            homePanel.setAlpha(alpha);
        }
    }

    @Override
    public void setHomeVisibility(int visibility) {
        if (homePanel != null) {
            homePanel.setVisibility(visibility);
        }
    }

    /**
     * Blocks input for now and unblocks it again after a second.
     */
    @Override
    public void setInputBlocked(boolean blocked) {
        // Each call restarts the one-second timer, whatever the value of blocked.
        handler.removeCallbacks(unblockInputRunnable);
        handler.postDelayed(unblockInputRunnable, 1000L);
        inputBlocked = blocked;
    }

    public boolean isInputBlocked() {
        return inputBlocked;
    }

    @Override
    public View getHomeContentView() {
        if (homePanel != null) {
            return homePanel.getContentView();
        }
        return null;
    }

    private void dismissPopups() {
        if (homePanel != null && homePanel.isPopupShown()) {
            homePanel.dismissPopup();
        }
    }

    public void ensureHomePanel() {
        if (homePanel == null) {
            createHomePanel();
        }
    }

    public HomePanel getHomePanel() {
        return homePanel;
    }

    public void showInfoBar() {
        // Needs the main view from inflateMainContent, and records the showing so onResume shows
        // the info bar again.
        if (browserMainView == null) {
            return;
        }
        infoBarManager.show(sActivity, browserMainView);
        AppEnvironment.infoBarShown = true;
    }

    public String getTabTitle(Tab tab) {
        Context context = KApplication.getInstance();
        return tab.isHomePage() ? context.getResources().getString(R.string.newtab) : null;
    }

    public void setHomePanelDimmed(boolean dimmed) {
        if (homePanel != null) {
            homePanel.setDimmed(dimmed);
        }
    }

    private void registerForKeyConfigChange() {
        Logger.i("MainController", "registerForKeyConfigChange");
        // Registered on the application context, so it outlives the activity.
        Context applicationContext = KApplication.getInstance().getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.LOCALE_CHANGED");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        // One receiver for the process: a later controller does not register another.
        if (localeChangedReceiver == null) {
            localeChangedReceiver = new LocaleChangedReceiver();
            applicationContext.registerReceiver(localeChangedReceiver, filter);
        }
    }

    private void checkDailyTask() {
        // Runs the report when the scheduler says it is due.
        if (ReportScheduler.getInstance().shouldRun()) {
            runScheduledReport();
        }
    }

    /**
     * Runs the report at most every five hours.
     */
    private void checkScheduledTask() {
        long currentTimeMillis = System.currentTimeMillis();
        // Trace: a stored 0 only sets the due time to now plus 18,000,000 ms (five hours) without
        // reporting; a call before that time does nothing; at or after it the due time moves on
        // and the report runs.
        long nextTime = BrowserSettings.getInstance().getDueTimeNextAliveReport();
        if (nextTime == 0L) {
            BrowserSettings.getInstance().setDueTimeNextAliveReport(currentTimeMillis + 18000000L);
            return;
        }
        if (currentTimeMillis < nextTime) {
            return;
        }
        BrowserSettings.getInstance().setDueTimeNextAliveReport(currentTimeMillis + 18000000L);
        runScheduledReport();
    }

    private void initApplicationContext() {
        sActivity.getApplicationContext();
    }

    /**
     * Clears the data chosen in the settings, or all of it when {@code clearAll} is set.
     */
    public void clearBrowsingData(boolean clearAll) {
        BrowserSettings settings = BrowserSettings.getInstance();
        // Each setting decides one category, and clearAll forces all five. Example: only cookie
        // clearing set with clearAll false clears only cookies.
        boolean clearHistory = settings.isClearHistoryOnExit();
        boolean clearCache = settings.isClearPageCache();
        boolean clearCookies = settings.isClearCookie();
        boolean clearFormData = settings.isClearPassword();
        boolean clearLocation = settings.isClearLocationInfo();
        if (clearHistory || clearAll) {
            settings.clearBrowsingData();
        }
        if (clearCache || clearAll) {
            settings.clearCache();
        }
        if (clearCookies || clearAll) {
            settings.clearCookies();
        }
        if (clearFormData || clearAll) {
            settings.clearFormData();
            settings.clearPasswords();
        }
        if (clearLocation || clearAll) {
            settings.clearWebStorage();
        }
    }

    public static byte getSearchEngineIndex(String name) {
        // Starts at 6; each known name sets its own index, one known name breaks without assigning
        // and keeps 6, and any other name gets 0. loadUrl reports the result as the engine.
        int index = 6;
        switch (name) {
            case "Google":
                index = 1;
                break;
            case "General search":
                index = 2;
                break;
            case "Yahoo":
                index = 3;
                break;
            case "Bing":
                index = 4;
                break;
            case "YouTube":
                index = 5;
                break;
            case "Amazon":
                break;
            case "Yandex":
                index = 7;
                break;
            case "Baidu":
                index = 8;
                break;
            case "DuckDuckGo":
                index = 9;
                break;
            case "Naver":
                index = 10;
                break;
            default:
                index = 0;
                break;
        }
        return (byte) index;
    }

    public WebView getCurrentAndroidWebView() {
        // Null when any link from tab controller to tab to web view is missing.
        if (tabController != null) {
            Tab tab = tabController.getCurrentTab();
            if (tab != null) {
                KWebView view = tab.getWebView();
                if (view != null) {
                    return view.getWebView();
                }
            }
        }
        return null;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setAddressBarMaskVisibility(final int visibility) {
        if (addressBarMask != null) {
            // Visible (0) applies at once; any other value is posted to the view's queue and
            // applied later.
            if (visibility == 0) {
                addressBarMask.setVisibility(visibility);
            } else {
                addressBarMask.post(new Runnable() {
                    @Override
                    public void run() {
                        addressBarMask.setVisibility(visibility);
                    }
                });
            }
        }
    }

    public <T> T getModule(int type) {
        // Only type 1 has a module, the ad blocker; others return null.
        if (type != 1) {
            return null;
        }
        return (T) adBlocker;
    }

    public PrivateBrowsingEngine getPrivateBrowsingEngine() {
        return privateBrowsingEngine;
    }

    public boolean isAdBlockActive() {
        // Needs both the remote availability and the user's ad block setting.
        return adBlockEnabled && BrowserSettings.getInstance().isAdblockOpen();
    }

    public void setAdBlockEnabled(boolean enabled) {
        if (this.adBlockEnabled != enabled) {
            this.adBlockEnabled = enabled;
        }
    }

    public void enableAdBlocker() {
        // Enables the blocker only from state 0.
        if (adBlocker.getState() == 0) {
            adBlocker.setEnabled(true);
        }
    }

    /**
     * Loads the urls of the adblock test list one after another.
     */
    public void loadTestingWebs() {
        // In debug builds a property in seconds replaces the interval; for example 5 gives 5000
        // ms.
        if (DebugLog.debugEnabled) {
            String value = android.os.SystemProperties.get("debug.armorfly.test_web_time", "");
            if (value != null && value != "") {
                try {
                    testWebInterval = Integer.parseInt(value) * 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("TEST_WEB", "**** loadTestingWebs ****");
        ArrayList<String> list = new ArrayList<>();
        try {
            // Reads the list from a package-named folder on external storage; a missing file stops
            // here.
            File file = new File(Environment.getExternalStorageDirectory(),
                    KApplication.getInstance().getPackageName() + "/adblock_test_web_list");
            if (file == null || !file.exists()) {
                DebugLog.e("TEST_WEB", "No test web list file");
                return;
            }
            DebugLog.d("TEST_WEB", "Load test web list file");
            FileInputStream stream = new FileInputStream(file);
            new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                list.add(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Loads still queued from an earlier call are canceled.
        handler.removeMessages(101);
        // Example: three lines at the default interval load at 0, 8000 and 16000 ms.
        int delay = 0;
        for (int i = 0; i < list.size(); i++) {
            DebugLog.d("TEST_WEB", "request test web url:" + list.get(i));
            handler.sendMessageDelayed(handler.obtainMessage(101, 0, 0, list.get(i)), delay);
            delay += testWebInterval;
        }
    }

    public String getCurrentUrl() {
        // The home page and a missing web view both give an empty string.
        if (tabController != null) {
            Tab tab = tabController.getCurrentTab();
            if (tab != null) {
                if (tab.isHomePage()) {
                    return "";
                }
                KWebView view = tab.getWebView();
                if (view != null) {
                    WebView webView = view.getWebView();
                    if (webView != null) {
                        return webView.getUrl();
                    }
                }
            }
        }
        return "";
    }

    public boolean isPaused() {
        return paused;
    }

    private void removeGuideView() {
        try {
            // The timeout is canceled first, so the guide is not removed twice.
            handler.removeCallbacks(removeGuideRunnable);
            synchronized (guideLock) {
                rootView.removeView(guideView);
                // Unregisters once per showing; a failure to unregister is ignored.
                if (!receiverUnregistered) {
                    receiverUnregistered = true;
                    try {
                        sActivity.unregisterReceiver(closeSystemDialogsReceiver);
                    } catch (Exception e) {
                    }
                }
                guideView = null;
            }
        } catch (Exception e) {
            DebugLog.e("MainController", e.toString());
        }
    }

    private void syncRemoteConfig() {
        // Copies the five remote values into local preferences.
        boolean enabled = AppSettings.isRemoteFeatureEnabled();
        int interval = AppSettings.getRemoteIntervalHours();
        int maxCount = AppSettings.getRemoteMaxCount();
        int delay = AppSettings.getRemoteDelaySeconds();
        int threshold = AppSettings.getRemoteThreshold();
        PrefsHelper prefs = PrefsHelper.getInstance(sActivity);
        prefs.setRemoteFeatureEnabled(enabled);
        prefs.setRemoteIntervalHours(interval);
        prefs.setRemoteMaxCount(maxCount);
        prefs.setRemoteDelaySeconds(delay);
        prefs.setRemoteThreshold(threshold);
    }

    /**
     * The menu popup: the toolbar icons as its header row and the menu entries below; a choice
     * runs as command 21.
     */
    private void onShowMenu() {
        boolean isHome = isHomePage();
        // Anchored on the address bar when it is visible, otherwise on the root view, shifted up
        // by 50.
        View anchor = addressBar != null && addressBar.getVisibility() == View.VISIBLE ? addressBar : rootView;
        HomeMoreController.show(sActivity, getToolbarIcons(), getToolbarEnabledStates(), getMenuItems(isHome),
                getMenuItemEnabledStates(isHome), new HomeMoreController.ChoiceChangeListener() {
                    @Override
                    public void onSelect(int id) {
                        executeCommand(21, Integer.valueOf(id));
                    }
                }, anchor, 0, -50);
    }

    private void runScheduledReport() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public boolean onPreCommand(int id, Object... param) {
        // As a filter this controller never intercepts a command.
        return false;
    }

    @Override
    public void onPostCommand(int id, Object... param) {
    }

    public void onTitleReceived(String url, String title) {
    }

    @Override
    public MainController getController() {
        return this;
    }

    public void onTabCreated(Tab tab) {
    }

    public void onTabRemoved(Tab tab) {
    }

    public void onTabSelected(Tab tab) {
    }

    public void onTabUpdated(Tab tab) {
    }

    public void updateToolbar() {
    }

    private class IntentRunnable implements Runnable {
        private Intent mIntent;

        IntentRunnable(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            // Replays through onNewIntent, now with the controller initialized.
            onNewIntent(mIntent);
        }
    }

    /**
     * Holds the full-screen custom view, with a control panel for videos.
     */
    private static class FullScreenContainer extends FrameLayout {
        private VideoControllerPanel controllerPanel;
        MainController owner;
        private boolean fullscreenVideo;

        public FullScreenContainer(Context context, MainController skin, boolean isVideo) {
            // Black background behind the custom view.
            super(context);
            owner = skin;
            fullscreenVideo = isVideo;
            setBackgroundColor(context.getResources().getColor(R.color.black));
        }

        public boolean isVideo() {
            return fullscreenVideo;
        }

        void addCustomView(View view) {
            // The custom view fills the container; for videos a control panel is laid over it and
            // bound to the view.
            addView(view, MainController.MATCH_PARENT_PARAMS);
            if (fullscreenVideo) {
                controllerPanel = new VideoControllerPanel(getContext());
                addView(controllerPanel, MainController.MATCH_PARENT_PARAMS);
                controllerPanel.setVideoView(view);
            }
        }

        void hidePanel() {
            // Only video containers have a panel.
            if (fullscreenVideo) {
                controllerPanel.hide();
            }
        }

        boolean handleBack() {
            // Non-video containers never consume back.
            return fullscreenVideo && controllerPanel.handleBack();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Back on a video is tracked on down; on up the panel may consume it, otherwise the
            // custom view closes.
            if (fullscreenVideo && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    event.startTracking();
                } else if (action == KeyEvent.ACTION_UP && !handleBack()) {
                    owner.hideCustomView();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        public void setVideoUrl(String vurl) {
            // Only called for videos, from checkVideoPlayTime.
            controllerPanel.setVideoUrl(vurl);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes every touch, so none reach the views below the container.
            return true;
        }
    }

    public interface ChangePageFontSizeCallBack {
    }

    /**
     * Kinds passed to AddressBar.setPageKind; this class uses HomePage and WebPage.
     */
    public enum PageKind {
        None,
        HomePage,
        WebPage,
        Address,
        Search
    }
}
