/*
 * Keeps the browser's user and app settings in one private SharedPreferences file and exposes
 * typed getters and setters over it, through a process-wide instance created by init and read
 * through getInstance. Each put method that writes the file uses apply and then posts the key and
 * new value to NotificationService under TYPE_SETTINGS. Web settings objects registered with
 * bindWebSettings are held as weak references and re-pushed from the stored values by
 * reloadWebSettings, while the clear methods act on the web view factory's cache, cookie and
 * storage helpers. Several download and exit flags are written to the file in any process but
 * forwarded to KBrowserService by intent only from the main process, and reads in other processes
 * prefer the service's static copies whenever those are not -1.
 */
package com.galvano.browser.model.impl;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;

import com.dralelix.agent.DeviceUtils;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.BrowserApp;
import com.galvano.browser.KApplication;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.MainController;
import com.galvano.browser.base.IObserver;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewDataClear;
import com.galvano.browser.model.ISettingsModel;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.home.data.HomeIndex;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.home.HomeResetHelper;
import com.galvano.browser.android.provider.BrowserProviderHelper;
import com.galvano.browser.android.settings.NativeSettings;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.base.ObserverRegistry;
import kk.cc.antivirus.common.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Single settings store for the app; most fields below are preference key names, and only a few
 * hold live state: the bound web settings list, the boolean cache, the controller and the lazily
 * filled directory paths.
 */
public class BrowserSettings implements ISettingsModel {
    /**
     * Key under which applyFactoryDefaults writes searchEngineBgEnabled; no getter for it appears
     * in this class.
     */
    private static final String PREF_ADVANCE_SETTINGS_SEARCH_ENGINE_BG =
            "adv_setting_search_engine_bg";
    /**
     * Read only by applyFactoryDefaults; nothing in this class changes it from false, so a reset
     * writes false under the search engine background key.
     */
    private boolean searchEngineBgEnabled = false;
    /**
     * Web settings bound through bindWebSettings, held weakly so a discarded settings object can
     * be collected without being unbound; cleared entries are pruned during unbind and refresh.
     * The list object itself is the lock for every access to it.
     */
    private LinkedList<WeakReference<IKWebSettings>> webSettingsRefs
            = new LinkedList<WeakReference<IKWebSettings>>();

    private static final String PREF_HISTORY = "save_history";
    private static final String PREF_ACCEPT_COOKIES = "accept_cookies";
    private static final String PREF_CLEAR_HISTORY_ON_EXIT = "clear_history_exit";
    private static final String PREF_RESTORE_TAB_ON_START = "restore_tab_on_start";
    private static final String PREF_AD_BLOCK = "ad_block";
    private static final String PREF_JOIN_USER_EXPERIENCE = "join_ue";
    private static final String PREF_OPEN_LINK_TYPE = "open_link_type_new";
    private static final String PREF_FRAUD_PREVENTION = "fraud_prevention";
    private static final String PREF_DO_NOT_TRACK = "do_not_track";
    private static final String PREF_FULL_SCREEN = "full_screen";
    private static final String PREF_NIGHT_MODE = "night_mode";
    private static final String PREF_CLEAR_HISTORY_RECORD = "clear_history_record";
    private static final String PREF_CLEAR_PAGE_CACHE = "clear_page_cache";
    private static final String PREF_CLEAR_LOCATION_INFO = "clear_location_info";
    private static final String PREF_CLEAR_PWD = "clear_pwd";
    private static final String PREF_CLEAR_COOKIE = "clear_cookie";
    private static final String PREF_SEARCH_ENGINE = "search_engine";
    private static final String PREF_ADDRESSBAR_NEWFUNC_TIP = "addressbar_newfunc_tip";
    private static final String PRE_HAPTIC_FEEDBACK_TOUCH = "haptic_feedback";
    private static final String PRE_PRELOAD_WEBSITES = "preload_websites";
    private static final String PRE_NOTIFICATION_SEARCH = "notification_search";
    private static final String PRE_LOAD_IMAGES = "load_images";
    private static final String PREF_INCOGNITO_MODE = "incognito_mode";
    private static final String PRE_OVERVIEW_MODE = "overview_mode";
    private static final String PRE_WIDE_VIEWPORT = "wide_viewport";
    private static final String PRE_BLOCK_POP_UP_WINDOWS = "block_popup_windows";
    private static final String PRE_ENABLE_JAVASCRIPT = "enable_javascript";
    private static final String SEARCH_ENGINE_NAME = "search_engine_name";
    private static final String SETTING_PREF = "setting_pref";
    private static final String PRE_PAGE_FONT_SIZE = "page_font_size";
    private static final String PREF_ENABLE_SHORTCUT = "add_shortcut_enable";
    private static final String PREF_LAST_REMIND_TIME = "last_remind_time";
    private static final String PREF_LAST_VISIT_LISTS = "last_visit_lists";
    private static final String PREF_SHORT_CUT_FLAG = "add_shortcut_flag";
    private static final String PREF_VISIT_COUNTER = "visit_count";
    private static final String PREF_RECORD_COUNT = "record_count";
    private static final String PREF_REMIND_INTERVAL = "remind_interval";
    private static final String PREF_CUR_HOMEDATA_VERSION = "cur_home_data_version";
    private static final String PREF_HTML5_PATCH = "html5_patch";
    private static final String PREF_HOME_DATA_SERVER = "home_data_server";
    private static final String PREF_UPDATE_SERVER = "update_server";
    private static final String PREF_UPDATE_CHECK = "update_check";
    private static final String PREF_HTML5_PATCH_VERSION = "html5_patch_version";

    private static final String PREF_FLASHPLAY_SUPPORTENABLE = "flashplay_supportenable";
    private static final String PREF_FLASHPLAY_DOWNLOADURL = "flashplay_downloadurl";
    private static final String SEARCH_WORD = "search_word";

    private static final String PREF_LONG_PRESS_CLOSE_TAB_HINT = "long_press_close_tab_tips";

    private static final String PREF_GP_RATE_TIPS = "gp_rate_tips";
    private static final String PREF_SHOW_TOAST = "show_toast";
    private static final String PREF_HAS_HOME_MOST_VISIT = "show_home_most_visit";
    private static final String PREF_HAS_SHOW_SWITCH_DAYTIME_MODE_POPUP =
            "has_show_switch_daytime_mode_popup";
    //是否通过infobar手动切换成夜间模式
    private static final String PREF_SWITCH_NIGHT_MODE_FROM_INFOBAR =
            "switch_night_mode_from_infobar";

    //shortcut dialog version
    private static final String PREF_SHORTCUT_VERSION = "shortcut_version";
    private static final String PREF_HAS_UPGRADED = "has_upgrade";
    private static final String PREF_ENABLE_SHOW_INCOGNITO_TIPS = "show_incognito_tips";

    // 选择下载位置
    private static final String PREF_DOWNLOAD_LOCATION_IN_SETTING =
            "set_download_location_in_settings";
    private static final String PREF_WEB_VIEW_URL_FLAG = "is_web_view_url";
    private static final String PREF_WEB_VIEW_URL = "web_view_url";
    private static final String PREF_NEED_INIT_HOME_VIEW = "need_init_home_view";
    private static final String PREF_IS_SEARCH_ENGINE_MODIFIED = "is_modify_search_engine";
    private static final String PREF_CURRENT_MCC = "current_mcc";
    private static final String PREF_SEARCH_ENGINE_JSON_VERSION = "search_engine_json_version";
    private static final String PREF_CLOUD_SEARCH_ENGINE_JSON_VERSION =
            "cloud_search_engine_json_version";
    private static final String PREF_HAS_PROMPTED_DOWNLOAD_TIP = "download_video_tip";

    private static final String KEY_WEBVIEW_REF = "key_webview_ref_cache_max";

    private static final String WEBVIEW_MOBILE_UA = "webview_mobile_ua";

    private static final String PREF_SPEED_DIAL_CLOUD_JSON_VER = "speeddial_cloud_json_ver";
    private static final String PREF_SPEED_DIAL_CLOUD_JSON_UPDATED_VER =
            "speeddial_cloud_json_updated_ver";
    private static final String PREF_RECOMMEND_CLOUD_JSON_VER = "recommend_cloud_json_ver";
    private static final String PREF_RECOMMEND_CLOUD_JSON_UPDATED_VER =
            "recommend_cloud_json_updated_ver";
    private static final String PREF_HOME_GRID_DATA_CUSTOMIZED = "home_grid_data_customized";
    private static final String PREF_NEW_USER_AFTER_ADDING_SPLASH =
            "new_user_after_adding_splash";

    /**
     * Key names for the video player wizard, assigned in the constructor as public instance
     * fields, so callers can use the same keys the wizard getters and setters use.
     */
    public final String WIZARD_COUNT;
    public final String WIZARD_TIME;
    public final String NEED_WIZARD;

    private static final String PREF_NEED_SHOW_DOWNLOAD_CONFIRM = "need_show_download_confirm";

    private static final String PREF_ALBUM_SELECT_ALL = "is_album_select_all";
    private static final String PREF_WIFI_DOWNLOAD_ONLY = "wifi_download_only";
    private static final String PREF_DOWNLOAD_FOLDER_PATH = "download_folder";
    private static final String PREF_DOWNLOAD_FOLDER_LIST = "download_folder_list";
    private static final String PREF_INIT_DOWNLOAD_FOLDER = "is_init_download_folder";
    private static final String PREF_MAX_DOWNLOAD_FILE_NUM = "max_dl_file_num";
    private static final String PREF_DOWNLOAD_LOCATION_INTERNAL = "download_location_internal";
    private static final String PREF_DOWNLOAD_TOAST_SHOW = "doanload_toast_show";
    private static final String PREF_DOWNLOAD_TOAST_SHOW_RESET_ENABLE =
            "doanload_toast_show_reset_enable";
    private static final String PREF_NORMAL_EXIT = "normal_exit_flag";

    private static final String PREF_PRIVATE_ALBUM_DELETE_COUNT = "private_album_delete_count";
    private static final String PREF_PRIVATE_ALBUM_DELETE_CANCEL_COUNT =
            "private_album_delete_cancel_count";
    private static final String PRF_DOWNLOAD_IMAGE_NAME_LASTEST = "latest_download_image_name";
    private static final String PRF_DOWNLOAD_VIDEO_NAME_LASTEST = "latest_download_video_name";
    private static final String PRF_DOWNLOAD_FILE_NAME_LASTEST = "latest_download_file_name";
    private static final String PRF_IS_FIRST_EDIT = "first_edit";

    // 五星好评dialog
    private static final String PREF_FIVE_STAR_DIALOG_SHOW_TIME = "five_star_dialog_show_time";
    private static final String PREF_FIVE_STAR_DIALOG_SHOW_TIMES = "five_star_dialog_show_times";

    private static final String PREF_FIVE_STAR_ADDRESS_BAR_VIDEO_DOWNLOAD_TIMES
            = "five_star_address_bar_video_download_times";
    private static final String PREF_FIVE_STAR_ADDRESS_BAR_VIDEO_DOWNLOAD_NAME_LIST
            = "five_star_address_bar_video_download_name_list";
    private static final String PREF_TOOLBAR_IMAGE_HAS_REMIND = "toolbar_image_has_remind";
    private static final String PREF_TOOLBAR_VIDEO_HAS_REMIND = "toolbar_video_has_remind";
    private static final String PREF_TOOLBAR_DOWNLOAD_HAS_REMIND = "toolbar_download_has_remind";
    private static final String PREF_IS_ADDRESS_BAR_VIDEO_DOWNLOAD
            = "is_address_bar_video_download";

    // adblock settings
    private static final String PREF_IS_OPEN_ADBLOCK = "is_open_adblock";
    private static final String PREF_IS_OPEN_ADBLOCK_WIDGET_BUBBLE = "is_open_adblock_widget_bubble";
    private static final String PREF_ADBLOCK_TOTAL = "adblock_total";
    private static final String ADBLOCK_SAVED_DATA = "adblock_saved_data";
    private static final String ADBLOCK_REDUCED_TIME = "adblock_reduced_time";
    private static final String ADBLOCK_FILTERED_PAGES = "adblock_filtered_pages";

    /**
     * Always the application context (see the constructor); used for preferences, app directories,
     * service intents and the search engine repository.
     */
    Context mContext;
    /**
     * Font and cache sizes pushed into each web settings object by applySettings; nothing in this
     * class changes them, so every bound object gets these fixed values.
     */
    private static int minFontSize = 8;
    private static int minLogicalFontSize = 8;
    private static int appCacheMaxSize = 16;
    private static int defaultFontSize = 13;

    /**
     * Filled by the matching getters on their first call and reused afterwards.
     */
    private String geolocationPath;
    private String databasesPath;
    private String appCachePath;

    /**
     * The one private preferences file named by SETTING_PREF; all typed getters and the plain put
     * methods go through this instance.
     */
    private final SharedPreferences prefs;

    /**
     * Set once by init; getInstance returns null before that.
     */
    private static BrowserSettings instance;
    /**
     * Held only in memory and set by callers through setInitialized; it is not derived from any
     * stored preference.
     */
    private boolean initialized = false;

    /**
     * Controller used to freeze and unfreeze the front web view while clearing data; when null,
     * that step is skipped.
     */
    private MainController controller;

    /**
     * Always NARROW_COLUMNS in this class and passed unchanged to every bound settings object.
     */
    private IKWebSettings.LayoutAlgorithm layoutAlgorithm
            = IKWebSettings.LayoutAlgorithm.NARROW_COLUMNS;

    int[] sizes = null;

    /**
     * boolean变量的缓存，防止反复读prefs文件
     */
    private ConcurrentHashMap<String, Boolean> booleanCache =
            new ConcurrentHashMap<String, Boolean>();

    private BrowserSettings(Context context) {
        WIZARD_COUNT = "video_player_wizard_count";
        WIZARD_TIME = "video_player_wizard_time";
        NEED_WIZARD = "video_player_need_wizard";
        // Keeps the application context instead of the given one, so the singleton does not hold
        // on to an Activity, and opens the preferences file once for the instance's lifetime.
        mContext = context.getApplicationContext();
        this.prefs = mContext.getSharedPreferences(
                SETTING_PREF, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Creates the instance on the first call only; later calls, even with another context,
        // keep the first one. The null check holds no lock, so call init once before any
        // getInstance use.
        if (instance == null) {
            instance = new BrowserSettings(context);
        }
    }

    public static BrowserSettings getInstance() {
        return instance;
    }

    /**
     * 设置默认值。
     */
    public void initDefaults() {
        // When EnvConfig reports enabled, clear-history-on-exit is forced off; otherwise only the
        // address bar tip flag is set to true. Both go through putBoolean, so each also posts a
        // settings notification.
        if (com.galvano.browser.env.EnvConfig.isEnabled()) {
            setClearHistoryOnExit(false);
        } else {
            setAddressBarNewFuncTip(true);
        }

        // Seeds the three derived ad-block statistics from the stored blocked total, but only
        // those still at zero, so running this on every start does not add to them twice. Nothing
        // happens while the total is zero.
        int  sBlockedPageCount = getAdblockTotal();
        if (sBlockedPageCount != 0){

            if(getAdblockSavedData() == 0) {
                // Each blocked item counts as 17.9 units of saved data (0.6 of 21, 0.3 of 17 and
                // 0.1 of 2), and the double is cast, dropping the fraction. For a total of 10: 126
                // + 51 + 2 = 179; for a total of 1: 17.9 becomes 17.
                addAdblockSavedData((int) (sBlockedPageCount * 0.6 * 21 + sBlockedPageCount * 0.3 * 17 +
                        sBlockedPageCount * 0.1 * 2));
            }

            if(getAdblockReducedTime() == 0) {
                // Reduced time is seeded with the blocked total unchanged; a total of 10 gives 10.
                addAdblockReducedTime(sBlockedPageCount);
            }

            if(getAdblockFilteredPages() == 0) {
                // Integer division: a total of 10 gives 3 filtered pages, and totals below 3 give
                // 0, which leaves the stat at zero so the next start computes it again.
                addAdblockFilteredPages(sBlockedPageCount/3);
            }
        }
    }

    /**
     * 绑定controller
     *
     * @param controller
     */
    public void setController(MainController controller) {
        // Replaces any earlier controller; only one is held at a time.
        this.controller = controller;
    }

    /**
     * 取消绑定controller
     *
     * @param controller
     */
    public void clearController(MainController controller) {
        // Clears only when the caller is the controller currently held, so a stale controller
        // detaching late does not drop a newer one.
        if (this.controller == controller) {
            this.controller = null;
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * 绑定对象
     *
     * @param webSettings
     */
    public IObserver bindWebSettings(IKWebSettings webSettings) {
        // Under the list lock, pushes the fixed base settings and then the current
        // preference-driven ones before keeping a weak reference, so a later reloadWebSettings
        // updates this object too. Binding the same object twice adds two entries. Returns null in
        // every case.
        synchronized (webSettingsRefs) {
            applyBaseSettings(webSettings);
            applySettings(webSettings);
            webSettingsRefs.add(new WeakReference<IKWebSettings>(webSettings));
            return null;
        }
    }

    /**
     * Prunes cleared references met on the way and removes only the first entry that is the same
     * object; entries after that match, including a second binding of the same object, stay in the
     * list.
     */
    public void unbindWebSettings(IKWebSettings webSettings) {
        synchronized (webSettingsRefs) {
            Iterator<WeakReference<IKWebSettings>> i = webSettingsRefs.iterator();
            while (i.hasNext()) {
                IKWebSettings kws = i.next().get();
                if (kws == null) {
                    i.remove();
                } else if (kws == webSettings) {
                    i.remove();
                    break;
                }
            }
        }
    }

    /**
     * Hands the message to ObserverRegistry with this object as the sender; resetSettings uses it
     * to announce a reset.
     */
    public void sendMessage(Message msg, int id) {
        ObserverRegistry.getInstance().dispatch(this, msg, id);
    }

    //不同于applySettings(), 不需要即时刷新
    private void applyBaseSettings(IKWebSettings webSettings) {

        // Storage features are switched on and pointed at the lazily created app directories;
        // these run only at bind time, so a change here reaches only objects bound afterwards.
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setAppCachePath(getAppCachePath());

        // Set DataBase
        webSettings.setDatabasePath(getDatabasesPath());

        // Set Geolocation
        webSettings.setGeolocationDatabasePath(getGeolocationPath());

        // From API 16 the narrower file-URL access switch exists and is turned off; on older
        // versions the general file access switch is turned off instead.
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
        } else {
            webSettings.setAllowFileAccess(false);
        }
    }

    /**
     * Pushes every preference-backed value onto one settings object; it runs at bind and again for
     * each live object on refresh, so anything added here must give the same result when applied
     * repeatedly.
     */
    private void applySettings(IKWebSettings webSettings) {

        webSettings.setLayoutAlgorithm(getLayoutAlgorithm());
        webSettings.setLoadWithOverviewMode(isOverviewMode());
        webSettings.setUseWideViewPort(isWideViewport());
        webSettings.setUseTextureView(true);
        // Open link type 1 turns multiple-window support off; the default 0 and any other stored
        // value leave it on.
        if (getOpenLinkType() == 1) {
            webSettings.setSupportMultipleWindows(false);
        } else {
            webSettings.setSupportMultipleWindows(true);
        }
        webSettings.setJavaScriptEnabled(isJavascriptEnabled());
        // Pop-up blocking is stored positively and inverted here: with blocking on, which is the
        // default, scripts may not open windows by themselves.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(!isBlockPopupWindows());

        webSettings.setMinimumFontSize(getMinFontSize());
        webSettings.setMinimumLogicalFontSize(getMinLogicalFontSize());

        webSettings.setAppCacheMaxSize(getAppCacheMaxSize());
        webSettings.setDefaultFontSize(getDefaultFontSize());

        webSettings.setPluginState(IKWebSettings.PluginState.ON_DEMAND);
        webSettings.setLoadsImagesAutomatically(isLoadImages());
        webSettings.setDomStorageEnabled(true);

        //fontSize
        webSettings.setTextZoom(getPageFontSize());

    }

    /**
     * Re-applies applySettings, not the base settings, to each still-live bound object and prunes
     * cleared references in the same pass, all under the list lock.
     */
    private void refreshWebSettings() {
        synchronized (webSettingsRefs) {
            Iterator<WeakReference<IKWebSettings>> i = webSettingsRefs.iterator();
            while (i.hasNext()) {
                IKWebSettings kws = i.next().get();
                if (kws == null) {
                    i.remove();
                } else {
                    applySettings(kws);
                }
            }
        }
    }

    /*=================================
    Basic Accessors
    ==================================*/
    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so listeners reached by the notification already read the new value through the getters.
        prefs.edit().putBoolean(key, value).apply();
        NotificationService.getInstance().post(NotificationService.TYPE_SETTINGS, key, value);
    }

    public void putBooleanMultiProcess(String key ,boolean value){
        // Opens the same file name with MODE_MULTI_PROCESS instead of using the prefs field, then
        // writes and notifies the same way putBoolean does.
        SharedPreferences sp=mContext.getSharedPreferences(
                SETTING_PREF, Context.MODE_MULTI_PROCESS);
        sp.edit().putBoolean(key, value).apply();
        NotificationService.getInstance().post(NotificationService.TYPE_SETTINGS, key, value);
    }
    public boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        NotificationService.getInstance().post(NotificationService.TYPE_SETTINGS, key, value);
    }

    public void putIntMultiProcess(String key, int value) {
        // Int counterpart of putBooleanMultiProcess, with the same file name, mode and
        // notification.
        SharedPreferences sp = mContext.getSharedPreferences(
                SETTING_PREF, Context.MODE_MULTI_PROCESS);
        sp.edit().putInt(key, value).apply();
        NotificationService.getInstance().post(NotificationService.TYPE_SETTINGS, key, value);
    }

    private int getInt(String key, int value) {
        // The private typed getters return the given default when the key is absent; a key stored
        // under another type makes SharedPreferences throw ClassCastException.
        return prefs.getInt(key, value);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        NotificationService.getInstance().post(NotificationService.TYPE_SETTINGS, key, value);
    }

    private long getLong(String key, long value) {
        return prefs.getLong(key, value);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
        NotificationService.getInstance().post(NotificationService.TYPE_SETTINGS, key, value);
    }

    private String getString(String key, String value) {
        return prefs.getString(key, value);
    }

    private boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public void removeKey(String key) {
        // Nothing happens unless this process's copy of the file has the key. Outside the main
        // process the removal is delegated to KBrowserService when its instance exists and skipped
        // otherwise; in the main process the key is removed locally. No settings notification is
        // posted in any case.
        if (hasKey(key)) {
            if(!NetworkUtils.isMainProcess()){
                if(KBrowserService.getInstance() != null){
                    KBrowserService.getInstance().removePreference(key);
                }
            } else {
                prefs.edit().remove(key).apply();
            }
        }
    }

    /*=================================
    Settings that require immediate action
    ==================================*/

    /**
     * 重新刷新webSettings.
     */
    public void reloadWebSettings() {
        // The setters in this class only store values, so after changing settings such as image
        // loading, JavaScript or font size, this call is what makes bound web settings objects
        // pick them up.
        refreshWebSettings();
    }

    /**
     * 刷新Cookie
     */
    public void applyCookieSettings() {
        // Pushes cookie acceptance, image loading and the multiple-window choice to the web view
        // factory. Any Throwable, such as a NullPointerException from a missing factory, is caught
        // and ignored, and the steps after it are skipped.
        try {
            IKCookieManager kCookieManager = BrowserApp.getInstance().getWebViewFactory().getCookieManager();
            if (kCookieManager != null) {
                kCookieManager.setAcceptCookie(isAcceptCookies());
            }
            BrowserApp.getInstance().getWebViewFactory().setLoadImages(isLoadImages());
            // Same rule as applySettings: type 1 disables multiple windows, anything else enables
            // them.
            if(getOpenLinkType() == 1) {
                BrowserApp.getInstance().getWebViewFactory().setSupportMultipleWindows(false);
            } else {
                BrowserApp.getInstance().getWebViewFactory().setSupportMultipleWindows(true);
            }
        } catch (Throwable e) {
        }
    }

    /*============================
     * Non-Settings methods, but still related
     *===========================*/

    /**
     * 清除应用缓存
     */
    public boolean clearCache() {
        // Clears the factory's local cache and every web view's cache, freezing the front web view
        // between clearAllCache and finishClearCache. The only unfreezeFrontWebView call in this
        // class is in clearWebStorage. Returns true whatever the outcome.
        BrowserApp.getInstance().getWebViewFactory().getCacheManager().clearLocalCache();
        Logger.log("SettingsModel", "not implement: need notify current WebView clearCache()");
        //清除所有webview的cache
        IKWebViewDataClear d = BrowserApp.getInstance().getWebViewFactory().getDataClear(mContext);
        d.clearAllCache();
        if (this.controller != null) {
            this.controller.freezeFrontWebView();
        }
        d.finishClearCache();
        return true;
    }

    /**
     * 清除Cookie
     */
    public boolean clearCookies() {
        // With no cookie manager nothing is removed, yet true is still returned.
        IKCookieManager ckMgr = BrowserApp.getInstance().getWebViewFactory().getCookieManager();
        if (ckMgr != null) {
            ckMgr.removeAllCookies();
        }
        return true;
    }

    /**
     * 清除表单数据
     */
    public boolean clearFormData() {
        // Returns true without checking whether the form data was cleared.
        BrowserApp.getInstance().getWebViewFactory().getDataClear(mContext).clearFormData();
        return true;
    }

    /**
     * 清除保存的密码
     */
    public boolean clearPasswords() {
        // Clears saved form passwords and HTTP authentication credentials through the same
        // data-clear object; returns true in every case.
        IKWebViewDataClear d = BrowserApp.getInstance().getWebViewFactory().getDataClear(mContext);
        d.clearUsernamePassword();
        d.clearHttpAuthUsernamePassword();
        return true;
    }

    /**
     * 清除网址数据，包括网站存储和定位信息
     */
    public boolean clearWebStorage() {
        // Clears web storage and then, if a controller is bound, lifts the freeze that clearCache
        // put on the front web view.
        IKWebViewDataClear d = BrowserApp.getInstance().getWebViewFactory().getDataClear(mContext);
        d.clearWebStorage();
        if (this.controller != null) {
            this.controller.unfreezeFrontWebView();
        }

        return true;
    }

    /**
     * 清除浏览数据，包括历史记录、收藏夹、快捷方式等
     */
    public boolean clearBrowsingData() {
        // Clears the browsing cache, history with bookmarks, shortcuts and home data, in that
        // order. An exception at any step skips the remaining steps and is ignored; true is
        // returned in every case.
        try {
            // 清除缓存
            IKWebViewDataClear d = BrowserApp.getInstance().getWebViewFactory().getDataClear(mContext);
            d.clearBrowsingCache();

            ContentResolver cr = this.mContext.getContentResolver();
            //清除历史和收藏夹
            BrowserProviderHelper.clearHistoryAndBookmarks(cr);
            //清除快捷方式
            BrowserProviderHelper.clearShortcuts(cr);
            HomeResetHelper.reset();

        } catch (Exception e) {
        }
        return true;
    }

    public boolean clearWebViewCache() {
        IKWebViewDataClear d = BrowserApp.getInstance().getWebViewFactory().getDataClear(this.mContext);
        if (d != null) {
            d.clearWebViewCache();
        }
        return false;
    }

    /**
     * 清除隐私保护浏览数据
     */
    public boolean clearPrivateBrowsingData() {
        // In incognito mode nothing is cleared and true is returned at once. Otherwise session
        // cookies and then the cache are cleared and true returned, or false when the factory
        // gives no data-clear object.
        if (com.galvano.browser.tabswitch.TabSwitchHelper.isIncognitoMode()) {
            return true;
        }
        IKWebViewDataClear d = BrowserApp.getInstance().getWebViewFactory().getDataClear(this.mContext);
        if (d != null) {
            //清除会话Cookie
            d.clearSessionCookies();
            //清除缓存
            d.clearCache();
            return true;
        }
        return false;
    }

    /**
     * 恢复默认设置并发出重置消息
     */
    public boolean resetSettings() {
        // Factory defaults are written before the message is dispatched, so observers handling it
        // read the restored values; the message id and the 0 argument pass to ObserverRegistry
        // unchanged.
        applyFactoryDefaults();
        Message msg = Message.obtain();
        msg.what = 1059;
        sendMessage(msg, 0);
        return true;

    }

    public String getDatabasesPath() {
        // Mode 0 is Context.MODE_PRIVATE and getDir creates the directory if missing. The path is
        // cached after the first call with no lock, so two threads may both compute it and store
        // the same string; the two getters below work the same way.
        if (databasesPath == null)
            databasesPath = mContext.getDir("databases", 0).getPath();
        return databasesPath;
    }

    public String getGeolocationPath() {
        if (geolocationPath == null)
            geolocationPath = mContext.getDir("geolocation", 0).getPath();
        return geolocationPath;
    }

    public String getAppCachePath() {
        if (appCachePath == null)
            appCachePath = mContext.getDir("appcache", 0).getPath();
        return appCachePath;
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    public int getAppCacheMaxSize() {
        return appCacheMaxSize;
    }

    public IKWebSettings.LayoutAlgorithm getLayoutAlgorithm() {
        return layoutAlgorithm;
    }

    public int getMinFontSize() {
        return minFontSize;
    }

    public int getMinLogicalFontSize() {
        return minLogicalFontSize;
    }

    public String getSearchEngineName() {
        // Prefers the short name of the home index's default engine; only when the home index or
        // its default engine is missing does it fall back to the stored name, and to an empty
        // string when none was stored.
        String engineName = "";
        SearchEngine searchEngine = null;
        HomeIndex homeIndex = BrowserApp.getInstance().getHomeIndex();
        if (homeIndex != null) {
            searchEngine = homeIndex.getDefaultEngine();
        }
        if (searchEngine != null) {
            engineName = searchEngine.getShortName();
        } else {
            engineName = getString(SEARCH_ENGINE_NAME, "");
        }

        return engineName;
    }

    //获取默认的搜索线
    public SearchEngine getSearchEngine() {
        // Same order as getSearchEngineName, except the fallback is a repository lookup by the
        // literal short name "Yahoo" instead of the stored name; whatever that lookup gives is
        // returned.
        SearchEngine searchEngine = null;
        HomeIndex homeIndex = BrowserApp.getInstance().getHomeIndex();
        if (homeIndex != null) {
            searchEngine = homeIndex.getDefaultEngine();
        }
        if (searchEngine == null) {
            searchEngine = SearchEngineRepository.getSearchEngine(mContext, "Yahoo");
        }
        return searchEngine;
    }

    //默认搜索线还原成列表中的第一个
    public void restoreDefaultSearchEngine() {
        // Takes the first engine in the repository list; with a null or empty list nothing
        // changes. The list is fetched up to three times.
        if (SearchEngineRepository.getSearchEngines(mContext) != null && SearchEngineRepository.getSearchEngines(mContext).size() > 0) {
            setSearchEngineName(SearchEngineRepository.getSearchEngines(mContext).get(0).getShortName());
        }
    }

    public void setSearchEngineName(String searchName) {
        // Stores the name first, then rebuilds the default engine list from it and hands that to
        // the home index when one exists; getSearchEngineName reads the home index before the
        // stored name, so both places must be updated together. The bookmarks store is told the
        // name in every case.
        putString(SEARCH_ENGINE_NAME, searchName);
        //书签那边需要知道当前默认的搜索线
        List<SearchEngine> temp = SearchEngineRepository.buildDefaultEngines(mContext, searchName);
        HomeIndex homeIndex = BrowserApp.getInstance().getHomeIndex();
        if (homeIndex != null) {
            homeIndex.setDefaultEngines(temp);
        }
        DataManager.getInstance().getBookmarks().setDefaultSearchEngine(searchName);
    }

    public boolean isHapticFeedbackEnabled() {
        return isHapticFeedback();
    }

    public void setClearHistoryRecord(boolean isClearHistoryRecord) {
        this.putBoolean(PREF_CLEAR_HISTORY_RECORD, isClearHistoryRecord);
    }

    public boolean isClearHistoryRecord() {
        // Defaults differ per item: history record and page cache are cleared by default, while
        // location info, passwords and cookies are not.
        return this.getBoolean(PREF_CLEAR_HISTORY_RECORD, true);
    }

    public void setClearPageCache(boolean isClearPageCache) {
        this.putBoolean(PREF_CLEAR_PAGE_CACHE, isClearPageCache);
    }

    public boolean isClearPageCache() {
        return this.getBoolean(PREF_CLEAR_PAGE_CACHE, true);
    }

    public void setClearLocationInfo(boolean isClearLocationInfo) {
        this.putBoolean(PREF_CLEAR_LOCATION_INFO, isClearLocationInfo);
    }

    public boolean isClearLocationInfo() {
        return this.getBoolean(PREF_CLEAR_LOCATION_INFO, false);
    }

    public boolean isClearPassword() {

        return this.getBoolean(PREF_CLEAR_PWD, false);
    }

    public void setClearCookie(boolean isClearCookie) {
        this.putBoolean(PREF_CLEAR_COOKIE, isClearCookie);
    }

    public boolean isClearCookie() {
        return this.getBoolean(PREF_CLEAR_COOKIE, false);
    }

    public boolean isOverviewMode() {
        // Overview mode and wide viewport both default to on and are read by applySettings for
        // every bound object.
        return getBoolean(PRE_OVERVIEW_MODE, true);
    }

    public boolean isWideViewport() {
        return getBoolean(PRE_WIDE_VIEWPORT, true);
    }

    public void setSearchEngine(String engine) {
        // Writes the search_engine key, separate from the search_engine_name key that
        // setSearchEngineName uses; nothing in this class reads it back.
        putString(PREF_SEARCH_ENGINE, engine);
    }

    public void setLoadImages(boolean isImageLoad) {
        // Only stored; bound web views see it on reloadWebSettings and the factory on
        // applyCookieSettings.
        putBoolean(PRE_LOAD_IMAGES, isImageLoad);
    }

    public boolean isLoadImages() {
        return getBoolean(PRE_LOAD_IMAGES, true);
    }

    public void setPreloadWebsites(boolean isPreload) {
        putBoolean(PRE_PRELOAD_WEBSITES, isPreload);
    }

    public boolean isPreloadWebsites() {
        return getBoolean(PRE_PRELOAD_WEBSITES, false);
    }

    public void setNotificationSearch(boolean enabled) {
        putBoolean(PRE_NOTIFICATION_SEARCH, enabled);
    }

    public boolean isNotificationSearch() {
        return getBoolean(PRE_NOTIFICATION_SEARCH, false);
    }

    public boolean isHapticFeedback() {
        return getBoolean(PRE_HAPTIC_FEEDBACK_TOUCH, true);
    }

    public boolean isBlockPopupWindows() {
        return getBoolean(PRE_BLOCK_POP_UP_WINDOWS, true);
    }

    public boolean isJavascriptEnabled() {
        return getBoolean(PRE_ENABLE_JAVASCRIPT, true);
    }

    public void setAcceptCookies(boolean accept) {
        // Unlike most setters, this one acts at once: it stores the value and then calls
        // applyCookieSettings, which also re-pushes image loading and window support to the
        // factory.
        putBoolean(PREF_ACCEPT_COOKIES, accept);
        applyCookieSettings();
    }

    public boolean isAcceptCookies() {
        return getBoolean(PREF_ACCEPT_COOKIES, true);
    }

    public void setSaveHistory(boolean isSaved) {
        putBoolean(PREF_HISTORY, isSaved);
    }

    @Override
    public boolean isSaveHistory() {
        return getBoolean(PREF_HISTORY, true);
    }

    public void setClearHistoryOnExit(boolean clear) {
        putBoolean(PREF_CLEAR_HISTORY_ON_EXIT, clear);
    }

    public boolean isClearHistoryOnExit() {
        return getBoolean(PREF_CLEAR_HISTORY_ON_EXIT, false);
    }

    public void setRestoreTabOnStart(boolean restoreTab) {
        putBoolean(PREF_RESTORE_TAB_ON_START, restoreTab);
    }

    public boolean isRestoreTabOnStart() {
        return getBoolean(PREF_RESTORE_TAB_ON_START, false);
    }

    public void setAdBlock(boolean adBlock) {
        putBoolean(PREF_AD_BLOCK, adBlock);
    }

    public boolean isAdBlock() {
        return getBoolean(PREF_AD_BLOCK, true);
    }

    public void setJoinUserExperience(boolean isJoinUserExperience) {
        putBoolean(PREF_JOIN_USER_EXPERIENCE, isJoinUserExperience);
    }

    public boolean isJoinUserExperience() {
        return getBoolean(PREF_JOIN_USER_EXPERIENCE, true);
    }

    public void setOpenLinkType(int type) {
        // Type 1 turns off multiple-window support in applySettings and applyCookieSettings; the
        // default 0 keeps it on. The value is only stored, so bound objects change on the next
        // reload.
        putInt(PREF_OPEN_LINK_TYPE, type);
    }

    public int getOpenLinkType() {
        return getInt(PREF_OPEN_LINK_TYPE, 0);
    }

    public void disableRestoreTab() {
        // Goes through getInstance, which is this same object once init has run.
        BrowserSettings.getInstance().setRestoreTabOnStart(false);
    }

    public void setFraudPrevention(boolean isFraudPreventionEnable) {
        putBoolean(PREF_FRAUD_PREVENTION, isFraudPreventionEnable);
    }

    public boolean isFraudPrevention() {
        return getBoolean(PREF_FRAUD_PREVENTION, true);
    }


    public void setBrowserFlag(boolean isBrowserFlagEnable) {
        // The browser flag lives in NativeSettings rather than this preferences file, so changing
        // it posts no settings notification.
        NativeSettings.getInstance(mContext).setBrowserFlag(isBrowserFlagEnable);
    }

    public boolean isBrowserFlag() {
        return NativeSettings.getInstance(mContext).isBrowserFlag();
    }

    public void setDoNotTrack(boolean isDoNotTrackEnable) {
        putBoolean(PREF_DO_NOT_TRACK, isDoNotTrackEnable);
    }

    public boolean isDoNotTrack() {
        return getBoolean(PREF_DO_NOT_TRACK, false);
    }

    public long getDefaultOpenTime() {
        // With no stored value the current time is returned but not saved, so each call before a
        // value is stored gives a later time.
        return getLong("trips_set_default_open_time",
                Calendar.getInstance().getTimeInMillis());
    }


    public boolean isLongPressCloseTabTips() {
        return getBoolean(PREF_LONG_PRESS_CLOSE_TAB_HINT, true);
    }

    public void setLongPressCloseTabTips(boolean isLongPressCloseTabTips) {
        this.putBoolean(BrowserSettings.PREF_LONG_PRESS_CLOSE_TAB_HINT,
                isLongPressCloseTabTips);
    }


    public void setGpRateTips(boolean isGpRateTips) {
        this.putBoolean(PREF_GP_RATE_TIPS, isGpRateTips);
    }

    public boolean isFullScreen() {
        return getBoolean(PREF_FULL_SCREEN, false);
    }

    public void setFullScreen(boolean isFullScreen) {
        putBoolean(PREF_FULL_SCREEN, isFullScreen);
    }

    public boolean isNightMode() {
        return getBoolean(PREF_NIGHT_MODE, false);
    }

    public void setNightMode(boolean isNightMode) {
        putBoolean(PREF_NIGHT_MODE, isNightMode);
    }

    public boolean isIncognitoMode() {
        // Defaults to true when the key has never been written; this class has no setter for it.
        return getBoolean(PREF_INCOGNITO_MODE, true);
    }

    private void applyFactoryDefaults() {

        // Each setter writes and notifies on its own, so listeners see many single changes, not
        // one batch. setAcceptCookies also pushes cookie settings to the factory, but nothing here
        // refreshes bound web settings, so font size and image loading reach them on the next
        // reloadWebSettings.
        setAcceptCookies(true);
        setSaveHistory(true);
        setClearHistoryOnExit(false);
        setClearHistoryRecord(true);
        setClearPageCache(true);
        setClearLocationInfo(false);
        setClearCookie(false);
        setFraudPrevention(true);
        setBrowserFlag(true);
        setDoNotTrack(false);
        setJoinUserExperience(true);

        setAdvSettingSearchEngineBg(this.searchEngineBgEnabled);
        // Resets the name to the repository's first engine, which also updates the home index and
        // the bookmarks store.
        restoreDefaultSearchEngine();
        setOpenLinkType(0);
        // 恢复默认设置后，恢复显示图片.
        setLoadImages(true);
        setPreloadWebsites(false);
        //set defalut font size
        setPageFontSize(100);
        disableRestoreTab();
        setShowHomeMostVisit(true);
        DeviceUtils.getPid(mContext);
        setAdBlock(true);

        //如果不存在，我们就手动生成
        if (!hasBrowserFlag()) {
            // The availability flag in NativeSettings is created only when absent, so an existing
            // value survives a reset.
            setBrowserFlagEnabled(true);
        }
        // Enabling also stamps the last remind time with the current time.
        setAddShortcutEnabled(true);

    }

    public String getSystemStringValue() {
        return NativeSettings.getInstance(mContext).getSystemStringValue();
    }

    public void setSystemStringValue(String stringValue) {
        NativeSettings.getInstance(mContext).setSystemStringValue(stringValue);
    }

    public void disableIncognitoTips() {
        this.putBoolean(PREF_ENABLE_SHOW_INCOGNITO_TIPS, false);
    }

    public boolean isShowIncognitoTips() {
        return getBoolean(PREF_ENABLE_SHOW_INCOGNITO_TIPS, true);
    }

    public void setAddressBarNewFuncTip(boolean isAppFirst) {
        this.putBoolean(PREF_ADDRESSBAR_NEWFUNC_TIP, isAppFirst);
    }

    public void setSafeFakeIdDetector(boolean flag) {
        this.putBoolean("safe_fake_id_detector", flag);
    }

    public void setSafeSxDetector(boolean flag) {
        this.putBoolean("safe_sx_detector", flag);
    }

    public void setSafeGoogleSearchSxDetector(boolean flag) {
        this.putBoolean("safe_google_search_sx_detector", flag);
    }

    public int getCurrentHomeDataVersion() {
        int defaultCurHomeDataVersion = 0;
        return this.getInt(PREF_CUR_HOMEDATA_VERSION,
                defaultCurHomeDataVersion);
    }

    public void setCurrentHomeDataVersion(int curHomeDataVersion) {
        this.putInt(PREF_CUR_HOMEDATA_VERSION, curHomeDataVersion);
    }

    public void setHtml5Patch(String value) {
        this.putString(PREF_HTML5_PATCH, value);
    }

    /**
     * The home-data server; by default one on this machine.
     */
    public String getHomeDataServer() {
        // Returns the built-in default until setHomeDataServer stores a value; the stored string
        // is returned as is, with no check of its form.
        return getString(PREF_HOME_DATA_SERVER, "http://127.0.0.1:8080/homedata?v=1");
    }

    public void setHomeDataServer(String url) {
        putString(PREF_HOME_DATA_SERVER, url);
    }

    public boolean isUpdateCheckEnabled() {
        return getBoolean(PREF_UPDATE_CHECK, true);
    }

    /**
     * The data update server; by default one on this machine.
     */
    public String getUpdateServer() {
        return getString(PREF_UPDATE_SERVER, "http://127.0.0.1:8080/update");
    }

    public void setUpdateServer(String url) {
        putString(PREF_UPDATE_SERVER, url);
    }

    public String getHtml5Patch() {
        return this.getString(PREF_HTML5_PATCH, "");
    }

    public void setHtml5PatchVersion(int version) {
        this.putInt(PREF_HTML5_PATCH_VERSION, version);
    }

    public int getHtml5PatchVersion() {
        return this.getInt(PREF_HTML5_PATCH_VERSION, 0);
    }

    public void setFlashPlaySupportEnabled(boolean enabled) {
        this.putBoolean(PREF_FLASHPLAY_SUPPORTENABLE, enabled);
    }

    public boolean isFlashPlaySupportEnabled() {
        return this.getBoolean(PREF_FLASHPLAY_SUPPORTENABLE, true);
    }

    public void setAdvSettingSearchEngineBg(boolean isChecked) {

        this.putBoolean(PREF_ADVANCE_SETTINGS_SEARCH_ENGINE_BG, isChecked);
    }
    public void setFlashPlayDownloadUrl(String DownloadUrl) {
        this.putString(PREF_FLASHPLAY_DOWNLOADURL, DownloadUrl);
    }

    public String getFlashPlayDownloadUrl() {
        return this.getString(PREF_FLASHPLAY_DOWNLOADURL, "");
    }

    public void setSearchWord(String word){
        this.putString(SEARCH_WORD, word);
    }

    /**
     * 获取boolean变量的值，使用缓存
     * @param key 取值的key
     * @param defaultValue 默认值
     * @return 布尔变量的值
     */
    private boolean getCachedBoolean(String key, boolean defaultValue) {
        // The first read of a key fixes its value in the cache for the life of the process. Later
        // changes made only through putBoolean, or by another process, are not seen here. Keep
        // writes to cached keys going through both putBoolean and putCachedBoolean.
        if (!this.booleanCache.containsKey(key)) {
            // If callers pass different defaults for one absent key, whichever reads first fixes
            // the cached value for the process.
            this.booleanCache.put(key, this.getBoolean(key, defaultValue));
        }
        return this.booleanCache.get(key);
    }

    /**
     * 设置boolean变量的值，使用缓存
     * @param key 取值的key
     * @param value 新值
     */
    private void putCachedBoolean(String key, boolean value) {
        // Updates memory only; each caller pairs it with putBoolean so the file and the cache
        // agree.
        this.booleanCache.put(key, value);
    }

    public void setAdblockOpen(boolean isOpen) {
        this.putBoolean(PREF_IS_OPEN_ADBLOCK, isOpen);
        // The preference is written before the cache. Anything notified by putBoolean that reads
        // through isAdblockOpen can briefly get the old cached value.
        this.putCachedBoolean(PREF_IS_OPEN_ADBLOCK, isOpen);
    }

    public boolean isAdblockOpen() {
        // Cached read that defaults to on; the first call in the process decides the value until
        // setAdblockOpen runs.
        return getCachedBoolean(PREF_IS_OPEN_ADBLOCK, true);
    }

    /**
     * 设置adblock小组件是否打开
     * @param isOpen 是否打开
     */
    public void setAdblockWidgetBubbleOpen(boolean isOpen) {
        // Same order as setAdblockOpen: file and notification first, cache second.
        this.putBoolean(PREF_IS_OPEN_ADBLOCK_WIDGET_BUBBLE, isOpen);
        this.putCachedBoolean(PREF_IS_OPEN_ADBLOCK_WIDGET_BUBBLE, isOpen);
    }

    public boolean isAdblockWidgetBubbleOpen() {
        return getCachedBoolean(PREF_IS_OPEN_ADBLOCK_WIDGET_BUBBLE, true);
    }

    public void addAdblockTotal(int amount) {
        // Read, add and write in sequence; the sum is plain int arithmetic, so it wraps to a
        // negative number past Integer.MAX_VALUE, and a negative amount lowers the total.
        this.putInt(PREF_ADBLOCK_TOTAL, amount + getAdblockTotal());
    }

    public int getAdblockTotal() {
        return getInt(PREF_ADBLOCK_TOTAL, 0);
    }

    public void addAdblockSavedData(int amount) {
        // Same read-add-write pattern as addAdblockTotal; initDefaults uses these adders for its
        // one-time seeding.
        this.putInt(ADBLOCK_SAVED_DATA, amount + getAdblockSavedData());
    }

    public int getAdblockSavedData() {
        return getInt(ADBLOCK_SAVED_DATA, 0);
    }

    public void addAdblockReducedTime(int amount) {
        this.putInt(ADBLOCK_REDUCED_TIME, amount + getAdblockReducedTime());
    }

    public int getAdblockReducedTime() {
        return getInt(ADBLOCK_REDUCED_TIME, 0);
    }

    public void addAdblockFilteredPages(int amount) {
        this.putInt(ADBLOCK_FILTERED_PAGES, amount + getAdblockFilteredPages());
    }

    public int getAdblockFilteredPages() {
        return getInt(ADBLOCK_FILTERED_PAGES, 0);
    }

    /**
     * Generic accessors for callers that hold their own key: a missing string reads as an empty
     * string and a missing int as 0.
     */
    public String getStringPreference(String prefKey) {
        return getString(prefKey, "");
    }


    public void setStringPreference(String prefsKey, String prefsValue) {
        this.putString(prefsKey, prefsValue);
    }

    public int getIntPreference(String prefKey) {
        return getInt(prefKey, 0);
    }

    public void setIntPreference(String prefsKey, int prefsValue) {
        this.putInt(prefsKey, prefsValue);
    }

    public void setFlagTrue(String prefKey) {
        // Writes true under whatever key is given, with the usual settings notification.
        this.putBoolean(prefKey, true);
    }

    public void setShowToast(boolean isShowing) {
        this.putBoolean(PREF_SHOW_TOAST, isShowing);
    }

    public boolean isShowToast() {
        return this.getBoolean(PREF_SHOW_TOAST, false);
    }

    public void setShowHomeMostVisit(boolean isShowing) {
        this.putBoolean(PREF_HAS_HOME_MOST_VISIT, isShowing);
    }

    public boolean hasShownDaytimeModePopup() {
        return this.getBoolean(PREF_HAS_SHOW_SWITCH_DAYTIME_MODE_POPUP, false);
    }

    public void markDaytimeModePopupShown() {
        this.putBoolean(PREF_HAS_SHOW_SWITCH_DAYTIME_MODE_POPUP, true);
    }

    public boolean isSwitchNightModeFromInfobar() {
        return this.getBoolean(PREF_SWITCH_NIGHT_MODE_FROM_INFOBAR, false);
    }

    public void setSwitchNightModeFromInfobar(boolean infobar) {
        this.putBoolean(PREF_SWITCH_NIGHT_MODE_FROM_INFOBAR, infobar);
    }

    public void addShortcutUrl(String url) {
        // Strips one trailing slash, so "a/b/" is stored as "a/b" and "a/b//" keeps one slash. The
        // whole list is read, extended and rewritten as a JSON array, with no duplicate check; a
        // null url throws NullPointerException.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // If the stored text fails to parse, this list is empty or partial, and the rewrite below
        // replaces the stored array with it.
        List<String> shortcutList = getShortcutUrls();
        shortcutList.add(url);
        JSONArray jsonArray = new JSONArray(shortcutList);
        this.putString(PREF_SHORT_CUT_FLAG, jsonArray.toString());
    }

    public List<String> getShortcutUrls() {
        List<String> shortcutUrls = new ArrayList<String>();

        // An empty or missing value yields an empty list without parsing. A JSONException is
        // printed, and any entries read before it are kept in the result.
        String sDatas = getString(PREF_SHORT_CUT_FLAG, "");
        JSONArray jsonArray;
        try {
            if (!sDatas.isEmpty()) {
                jsonArray = new JSONArray(sDatas);
                for (int i = 0; i < jsonArray.length(); i++) {
                    shortcutUrls.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shortcutUrls;
    }

    public List<String> getLastVisitUrls() {
        List<String> lastVisitList = new ArrayList<String>();

        // Same JSON array format and error handling as getShortcutUrls; this class never writes
        // this key.
        String sDatas = getString(PREF_LAST_VISIT_LISTS, "");
        JSONArray jsonArray;
        try {
            if (!sDatas.isEmpty()) {
                jsonArray = new JSONArray(sDatas);
                for (int i = 0; i < jsonArray.length(); i++) {
                    lastVisitList.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lastVisitList;
    }

    public void updateLastRemindTime() {
        // Stores the wall-clock time in milliseconds; setAddShortcutEnabled calls it when
        // enabling.
        this.putLong(PREF_LAST_REMIND_TIME, System.currentTimeMillis());
    }

    public long getRecordCount() {
        // Defaults when never stored: 50 here, and 4 for the visit count below.
        final long defaultRecordCount = 50L;
        return this.getLong(PREF_RECORD_COUNT, defaultRecordCount);
    }

    public void setRecordCount(long recordCount) {
        this.putLong(PREF_RECORD_COUNT, recordCount);
    }

    public void setRemindInterval(long interval) {
        this.putLong(PREF_REMIND_INTERVAL, interval);
    }

    public long getVisitCount() {
        final long defaultVisitCount = 4L;
        return this.getLong(PREF_VISIT_COUNTER, defaultVisitCount);
    }

    public void setVisitCount(long visitCount) {
        this.putLong(PREF_VISIT_COUNTER, visitCount);
    }

    public boolean hasBrowserFlag() {
        return NativeSettings.getInstance(mContext).hasBrowserFlag();
    }

    public void setBrowserFlagEnabled(boolean isEnable) {
        NativeSettings.getInstance(mContext).setBrowserFlagAvailable(isEnable);

    }

    public void setAddShortcutEnabled(boolean enabled) {
        // The remind time is stamped before the flag is written, and only when enabling; disabling
        // keeps the previous time.
        if (enabled) {
            updateLastRemindTime();
        }
        this.putBoolean(PREF_ENABLE_SHORTCUT, enabled);
    }

    public int getWebViewRefCacheMax() {
        // Defaults to 10 when the key is absent; this class has no dedicated setter for it.
        return this.getInt(KEY_WEBVIEW_REF, 10);
    }

    /**
     * 下次alive上报的时间
     */
    public long getDueTimeNextAliveReport() {
        // Returns 0 when never set; the key is a string literal repeated in the setter, so the two
        // must stay identical, as must the pair for the exist report below.
        return this.getLong("due_time_next_alive_report", 0);
    }

    public void setDueTimeNextAliveReport(long timeToSet) {
        this.putLong("due_time_next_alive_report", timeToSet);
    }

    public long getDueTimeNextExistReport() {
        return this.getLong("due_time_next_exist_report", 0);
    }

    public void setDueTimeNextExistReport(long timeToSet) {
        this.putLong("due_time_next_exist_report", timeToSet);
    }

    public int getShortcutVersion(int defaultValue) {
        return this.getInt(PREF_SHORTCUT_VERSION, defaultValue);
    }

    public boolean hasUpgraded() {
        return this.getBoolean(PREF_HAS_UPGRADED, false);
    }

    public void setHasUpgraded(boolean hasUpgraded) {
        // Writes only when the value changes, so repeated calls with the same value post no
        // notification.
        if (this.hasUpgraded() != hasUpgraded) {
            this.putBoolean(PREF_HAS_UPGRADED, hasUpgraded);
        }
    }

    public boolean isDownloadLocationInSettings() {
        return this.getBoolean(PREF_DOWNLOAD_LOCATION_IN_SETTING, false);
    }

    public boolean isWebViewUrl() {
        return this.getBoolean(PREF_WEB_VIEW_URL_FLAG, true);
    }

    public void setWebViewUrlFlag(boolean webViewUrlFlag) {
        this.putBoolean(PREF_WEB_VIEW_URL_FLAG, webViewUrlFlag);
    }

    public String getWebViewUrl() {
        return this.getString(PREF_WEB_VIEW_URL, "");
    }

    public void setWebViewUrl(String webViewUrl) {
        this.putString(PREF_WEB_VIEW_URL, webViewUrl);
    }

    public boolean needsInitHomeView() {
        return this.getBoolean(PREF_NEED_INIT_HOME_VIEW, true);
    }

    public void setNeedInitHomeView(boolean value) {
        this.putBoolean(PREF_NEED_INIT_HOME_VIEW, value);
    }

    public void setSearchEngineModified(boolean isModified) {
        this.putBoolean(PREF_IS_SEARCH_ENGINE_MODIFIED, isModified);
    }

    public boolean isSearchEngineModified() {
        return this.getBoolean(PREF_IS_SEARCH_ENGINE_MODIFIED, false);
    }

    public void setCurrentMcc(String curMcc) {
        this.putString(PREF_CURRENT_MCC, curMcc);
    }

    public String getCurrentMcc() {
        return this.getString(PREF_CURRENT_MCC, "");
    }

    public void setSearchEngineJsonVersion(int jsonVersion) {
        this.putInt(PREF_SEARCH_ENGINE_JSON_VERSION, jsonVersion);
    }

    public int getSearchEngineJsonVersion() {
        // A missing local engine version reads as -1, as do the speed dial and recommend versions
        // below, while the cloud engine version reads as 0.
        return this.getInt(PREF_SEARCH_ENGINE_JSON_VERSION, -1);
    }

    public void setCloudSearchEngineJsonVersion(int jsonVersion) {
        this.putInt(PREF_CLOUD_SEARCH_ENGINE_JSON_VERSION, jsonVersion);
    }

    public int getCloudSearchEngineJsonVersion() {
        return this.getInt(PREF_CLOUD_SEARCH_ENGINE_JSON_VERSION, 0);
    }

    public void setPageFontSize(int value) {
        this.putInt(PRE_PAGE_FONT_SIZE, value);
    }

    public int getPageFontSize() {
        // The default 100 is what applySettings hands to setTextZoom as a percentage;
        // applyFactoryDefaults writes the same 100.
        return this.getInt(PRE_PAGE_FONT_SIZE, 100);
    }

    public boolean isDownloadVideoTip() {
        return this.getBoolean(PREF_HAS_PROMPTED_DOWNLOAD_TIP, true);
    }

    public void setDownloadVideoTip(boolean isShowed) {
        this.putBoolean(PREF_HAS_PROMPTED_DOWNLOAD_TIP, isShowed);
    }


    public boolean isWebViewMobileUa() {
        return this.getBoolean(WEBVIEW_MOBILE_UA, true);
    }

    public void setSpeedDialCloudJsonVersion(int jsonVersion) {
        this.putInt(PREF_SPEED_DIAL_CLOUD_JSON_VER, jsonVersion);
    }

    public int getSpeedDialCloudJsonVersion() {
        return this.getInt(PREF_SPEED_DIAL_CLOUD_JSON_VER, -1);
    }

    public void setSpeedDialCloudJsonUpdatedVersion(int jsonVersion) {
        this.putInt(PREF_SPEED_DIAL_CLOUD_JSON_UPDATED_VER, jsonVersion);
    }

    public int getSpeedDialCloudJsonUpdatedVersion() {
        return this.getInt(PREF_SPEED_DIAL_CLOUD_JSON_UPDATED_VER, -1);
    }

    public void setRecommendCloudJsonVersion(int jsonVersion) {
        this.putInt(PREF_RECOMMEND_CLOUD_JSON_VER, jsonVersion);
    }

    public int getRecommendCloudJsonVersion() {
        return this.getInt(PREF_RECOMMEND_CLOUD_JSON_VER, -1);
    }

    public void setRecommendCloudJsonUpdatedVersion(int jsonVersion) {
        this.putInt(PREF_RECOMMEND_CLOUD_JSON_UPDATED_VER, jsonVersion);
    }

    public int getRecommendCloudJsonUpdatedVersion() {
        return this.getInt(PREF_RECOMMEND_CLOUD_JSON_UPDATED_VER, -1);
    }

    public void markHomeGridDataCustomized() {
        this.putBoolean(PREF_HOME_GRID_DATA_CUSTOMIZED, true);
    }

    public boolean isNewUserAfterAddingSplash() {
        return this.getBoolean(PREF_NEW_USER_AFTER_ADDING_SPLASH, false);
    }

    private boolean isArmCpu(){
        // Checks only the primary ABI string; both "armeabi-v7a" and "arm64-v8a" contain "arm".
        return Build.CPU_ABI.contains("arm");
    }

    /**
     * 默认使用哪一种video播放器
     *
     * @return 未设置时arm返回2, 其他返回1
     */
    public int getPlayerType() {
        String defaultValue = "";
        // The key name comes from a string resource and the value is stored as a string. The empty
        // default makes Integer.valueOf throw, so an unset or non-numeric value goes to the CPU
        // fallback: "3" gives 3, while an unset key or "x" gives 2 on ARM and 1 elsewhere.
        String type = getString(KApplication.getInstance().getString(
                R.string.pref_key_player), defaultValue);
        try {
            return Integer.valueOf(type);
        } catch (NumberFormatException e) {
            if (isArmCpu()) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    /**
     * @return true:使用MediaCodecPlayer
     */
    public boolean isUsingMediaCodec() {
        // Each player option from here on reads its key name from a string resource at call time
        // through KApplication, so it needs the application instance; the boolean options default
        // to false and the pixel format to an empty string.
        boolean defaultValue = false;
        return getBoolean(
                KApplication.getInstance().getString(R.string.pref_key_using_media_codec)
                , defaultValue);
    }

    /**
     * @return true:MediaCodecPlayer打开AutoRotate
     */
    public boolean isMediaCodecAutoRotate() {
        boolean defaultValue = false;
        return getBoolean(
                KApplication.getInstance().getString(R.string.pref_key_using_media_codec_auto_rotate)
                , defaultValue);
    }

    /**
     * @return true:MediaCodecPlayer打开处理分辨率变化
     */
    public boolean isMediaCodecHandleResolutionChange() {
        boolean defaultValue = false;
        return getBoolean(
                KApplication.getInstance().getString(R.string.pref_key_media_codec_handle_resolution_change)
                , defaultValue);
    }

    /**
     * @return true:使用OpenSL ES
     */
    public boolean isUsingOpenSlEs() {
        boolean defaultValue = false;
        return getBoolean(
                KApplication.getInstance().getString(R.string.pref_key_using_opensl_es)
                , defaultValue);
    }

    /**
     * @return 像素格式
     */
    public String getPixelFormat() {
        String defaultValue = "";
        return getString(
                KApplication.getInstance().getString(R.string.pref_key_pixel_format)
                , defaultValue);
    }

    /**
     * @return 是否使用NoView
     */
    public boolean isEnableNoView() {
        boolean defaultValue = false;
        return getBoolean(KApplication.getInstance().getString(
                R.string.pref_key_enable_no_view), defaultValue);
    }

    /**
     * @return 是否使用SurfaceView
     */
    public boolean isEnableSurfaceView() {
        boolean defaultValue = false;
        return getBoolean(KApplication.getInstance().getString(
                R.string.pref_key_enable_surface_view), defaultValue);
    }

    /**
     * @return 是否使用TextureView
     */
    public boolean isEnableTextureView() {
        boolean defaultValue = false;
        return getBoolean(KApplication.getInstance().getString(
                R.string.pref_key_enable_texture_view), defaultValue);
    }

    /**
     * @return 是否使用Detached TextureView
     */
    public boolean isEnableDetachedSurfaceTexture() {
        boolean defaultValue = false;
        return getBoolean(KApplication.getInstance().getString(
                R.string.pref_key_enable_detached_surface_texture), defaultValue);
    }

    /**
     * @return 是否使用MediaDataSource
     */
    public boolean isUsingMediaDataSource() {
        boolean defaultValue = false;
        return getBoolean(KApplication.getInstance().getString(
                R.string.pref_key_using_mediadatasource), defaultValue);
    }

    public void setVideoPlayerNeedWizard(boolean value) {
        // Uses the key fields assigned in the constructor; the wizard counts as needed until this
        // stores false.
        this.putBoolean(NEED_WIZARD, value);
    }

    /**
     * 是否需要向导
     * @return 是否需要向导
     */
    public boolean isVideoPlayerNeedWizard() {
        return getBoolean(NEED_WIZARD, true);
    }

    public void setWizardCount(int value) {
        this.putInt(WIZARD_COUNT, value);
    }

    public int getWizardCount() {
        return getInt(WIZARD_COUNT, 0);
    }

    public void setWizardTime(long value) {
        this.putLong(WIZARD_TIME, value);
    }

    public long getWizardTime() {
        return getLong(WIZARD_TIME, 0L);
    }

    public boolean isNeedShowDownloadConfirm() {
        return getBoolean(PREF_NEED_SHOW_DOWNLOAD_CONFIRM, true);
    }

    public boolean isAlbumSelectAll() {
        return getBoolean(PREF_ALBUM_SELECT_ALL, false);
    }

    public void setAlbumSelectAll(boolean value) {
        this.putBoolean(PREF_ALBUM_SELECT_ALL, value);
    }

    public void setWifiDownloadOnly(boolean isDownloadOnly) {
        // Stores the flag in this process's file, then, only in the main process, sends it to
        // KBrowserService as the put_value extra of a SET_WIFI_DOWNLOAD_STATUS intent; a call from
        // another process only writes the file.
        this.putBoolean(PREF_WIFI_DOWNLOAD_ONLY, isDownloadOnly);
        if(NetworkUtils.isMainProcess()) {
            Intent setDownloadStatusIntent = new Intent("SET_WIFI_DOWNLOAD_STATUS");
            setDownloadStatusIntent.setComponent(new ComponentName(mContext, KBrowserService.class));
            setDownloadStatusIntent.putExtra("put_value", isDownloadOnly);
            mContext.startService(setDownloadStatusIntent);
        }

    }

    public boolean isWifiDownloadOnly() {
        // Outside the main process the service's static copy wins when it is not -1, with 1
        // meaning true and any other value false; otherwise the file value is used, default true.
        if(!NetworkUtils.isMainProcess() && KBrowserService.wifiDownloadOnly != -1){
            return KBrowserService.wifiDownloadOnly == 1;
        }
        return getBoolean(PREF_WIFI_DOWNLOAD_ONLY, true);
    }

    public void setDownloadFolder(String path) {
        this.putString(PREF_DOWNLOAD_FOLDER_PATH, path);
    }

    public String getDownloadFolder() {
        return getString(PREF_DOWNLOAD_FOLDER_PATH, "");
    }

    public void setDownloadFolderList(List<String> FolderList){
        // Appends "||" after each entry: ["a", "b"] becomes "a||b||". A null or empty list stores
        // an empty string, and an entry that itself contains "||" is split into pieces when read
        // back.
        String temp = "";
        if(FolderList != null) {
            for (String tempS : FolderList) {
                temp += tempS + "||";
            }
        }

        this.putString(PREF_DOWNLOAD_FOLDER_LIST, temp);
    }

    public List<String> getDownloadFolderList() {
        String temp = getString(PREF_DOWNLOAD_FOLDER_LIST, "");
        List<String> downloadFolderList = new ArrayList<String>();
        // split drops the trailing empty piece, so "a||b||" reads back as [a, b], while a leading
        // empty entry survives as an empty string.
        if(!temp.isEmpty()){
            downloadFolderList.addAll(Arrays.asList(temp.split("\\|\\|")));
        }
        return downloadFolderList;
    }

    public int getPrivateAlbumDeleteCount() {
        return getInt(PREF_PRIVATE_ALBUM_DELETE_COUNT, 0);
    }

    public void setPrivateAlbumDeleteCount(int privateAlbumDeleteCount) {
        this.putInt(PREF_PRIVATE_ALBUM_DELETE_COUNT, privateAlbumDeleteCount);
    }

    public int getPrivateAlbumDeleteCancelCount() {
        return getInt(PREF_PRIVATE_ALBUM_DELETE_CANCEL_COUNT, 0);
    }

    public void setPrivateAlbumDeleteCancelCount(int privateAlbumDeleteCancelCount) {
        this.putInt(PREF_PRIVATE_ALBUM_DELETE_CANCEL_COUNT, privateAlbumDeleteCancelCount);
    }

    public void setLatestDownloadImageName(String currentImageName) {
        this.putString(PRF_DOWNLOAD_IMAGE_NAME_LASTEST, currentImageName);
    }

    public String getLatestDownloadImageName() {
        // Unlike most string getters here, this one and the two below return null when nothing was
        // stored.
        return this.getString(PRF_DOWNLOAD_IMAGE_NAME_LASTEST, null);
    }

    public void setLatestDownloadVideoName(String currentVideoName) {
        this.putString(PRF_DOWNLOAD_VIDEO_NAME_LASTEST, currentVideoName);
    }

    public String getLatestDownloadVideoName() {
        return this.getString(PRF_DOWNLOAD_VIDEO_NAME_LASTEST, null);
    }

    public void setLatestDownloadFileName(String currentFileName) {
        this.putString(PRF_DOWNLOAD_FILE_NAME_LASTEST, currentFileName);
    }

    public String getLatestDownloadFileName() {
        return this.getString(PRF_DOWNLOAD_FILE_NAME_LASTEST, null);
    }

    public void setInitDownloadFolder(boolean isInitDownloadFolder) {
        this.putBoolean(PREF_INIT_DOWNLOAD_FOLDER, isInitDownloadFolder);
    }

    public boolean isInitDownloadFolder() {
        return this.getBoolean(PREF_INIT_DOWNLOAD_FOLDER, false);
    }

    public boolean isDownloadLocationInternal() {
        return this.getBoolean(PREF_DOWNLOAD_LOCATION_INTERNAL, true);
    }

    //------------- 下载限制问题 -----------------
    public void setMaxDownloadFileNum(int maxDownloadFileNum) {
        // Mirrors setWifiDownloadOnly: stored locally, then sent to KBrowserService as a
        // SET_DOWNLOAD_COUNT intent only from the main process.
        this.putInt(PREF_MAX_DOWNLOAD_FILE_NUM, maxDownloadFileNum);
        if(NetworkUtils.isMainProcess()) {
            Intent setDownloadCountIntent = new Intent("SET_DOWNLOAD_COUNT");
            setDownloadCountIntent.setComponent(new ComponentName(mContext, KBrowserService.class));
            setDownloadCountIntent.putExtra("put_value", maxDownloadFileNum);
            mContext.startService(setDownloadCountIntent);
        }
    }

    public int getMaxDownloadFileNum() {
        // Other processes use the service's value unless it is -1; the file default is 3.
        if(!NetworkUtils.isMainProcess() && KBrowserService.maxDownloadFileNum != -1){
            return KBrowserService.maxDownloadFileNum;
        }
        return this.getInt(PREF_MAX_DOWNLOAD_FILE_NUM, 3);
    }

    public boolean isDownloadToastShown(){
        // Same cross-process rule as isWifiDownloadOnly; this class has no setter for the toast
        // flag, and the file default is false.
        if(!NetworkUtils.isMainProcess() && KBrowserService.downloadToastShow != -1){
            return KBrowserService.downloadToastShow == 1;
        }
        return this.getBoolean(PREF_DOWNLOAD_TOAST_SHOW, false);
    }
    //------------- 下载限制问题 -----------------

    public void setToolbarImageRemind(boolean isToolbarImageRemind) {
        this.putBoolean(PREF_TOOLBAR_IMAGE_HAS_REMIND, isToolbarImageRemind);
    }

    public void setToolbarVideoRemind(boolean isToolbarVideoRemind) {
        this.putBoolean(PREF_TOOLBAR_VIDEO_HAS_REMIND, isToolbarVideoRemind);
    }

    public void setToolbarDownloadRemind(boolean isToolbarDownloadRemind) {
        this.putBoolean(PREF_TOOLBAR_DOWNLOAD_HAS_REMIND , isToolbarDownloadRemind);
    }

    public int getFiveStarAddressBarVideoDownloadTimes() {
        return getInt(PREF_FIVE_STAR_ADDRESS_BAR_VIDEO_DOWNLOAD_TIMES, 0);
    }

    public void setFiveStarAddressBarVideoDownloadTimes(int FiveStarAddressBarShowTimes) {
        this.putInt(PREF_FIVE_STAR_ADDRESS_BAR_VIDEO_DOWNLOAD_TIMES, FiveStarAddressBarShowTimes);
    }

    public void updateFiveStarDialogShowTime() {
        this.putLong(PREF_FIVE_STAR_DIALOG_SHOW_TIME, System.currentTimeMillis());
    }

    public long getFiveStarDialogShowTime() {
        return getLong(PREF_FIVE_STAR_DIALOG_SHOW_TIME, 0);
    }

    public void setFiveStarDialogShowTimes(int FiveStarDialogShowTimes) {
        this.putInt(PREF_FIVE_STAR_DIALOG_SHOW_TIMES, FiveStarDialogShowTimes);
    }

    public int getFiveStarDialogShowTimes() {
        return getInt(PREF_FIVE_STAR_DIALOG_SHOW_TIMES, 0);
    }

    public void incrementFiveStarDialogShowTimes() {
        // Increments the count and then stamps the time as two separate writes, each with its own
        // notification; from 0 the count becomes 1.
        setFiveStarDialogShowTimes(getFiveStarDialogShowTimes() + 1);
        updateFiveStarDialogShowTime();
    }

    public void setFiveStarAddressBarVideoDownloadNameList(String name) {
        this.putString(PREF_FIVE_STAR_ADDRESS_BAR_VIDEO_DOWNLOAD_NAME_LIST, name);
    }

    public void resetReserved(String reserved) {

    }

    public void setNormalExitFlag(boolean isNormalExitFlag){
        // Same forwarding pattern as the download settings, with a SET_NORMAL_EXIT intent.
        this.putBoolean(PREF_NORMAL_EXIT, isNormalExitFlag);
        if(NetworkUtils.isMainProcess()) {
            Intent setNormalExitStatusIntent = new Intent("SET_NORMAL_EXIT");
            setNormalExitStatusIntent.setComponent(new ComponentName(mContext, KBrowserService.class));
            setNormalExitStatusIntent.putExtra("put_value", isNormalExitFlag);
            mContext.startService(setNormalExitStatusIntent);
        }
    }

    public boolean isNormalExitFlag(){
        // Cross-process read as above; the file default is true, so a flag never written counts as
        // a normal exit.
        if(!NetworkUtils.isMainProcess() && KBrowserService.normalExitState != -1){
            return KBrowserService.normalExitState == 1;
        }
        return this.getBoolean(PREF_NORMAL_EXIT, true);
    }

    public int getDownloadToastShowResetEnable(){
        // Returns the service's int unchanged when it is not -1, else the stored int with default
        // 0.
        if(!NetworkUtils.isMainProcess() && KBrowserService.downloadToastShowResetEnable != -1){
            return KBrowserService.downloadToastShowResetEnable;
        }
        return this.getInt(PREF_DOWNLOAD_TOAST_SHOW_RESET_ENABLE, 0);
    }

    public void setFirstEdit(boolean isFirstEdit){
        this.putBoolean(PRF_IS_FIRST_EDIT, isFirstEdit);
    }

    public boolean isFirstEdit(){
        return this.getBoolean(PRF_IS_FIRST_EDIT, false);
    }

    public void setAddressBarVideoDownload(boolean isVideoDownload) {
        this.putBoolean(PREF_IS_ADDRESS_BAR_VIDEO_DOWNLOAD, isVideoDownload);
    }

    public boolean isAddressBarVideoDownload() {
        return this.getBoolean(PREF_IS_ADDRESS_BAR_VIDEO_DOWNLOAD, false);
    }
}
