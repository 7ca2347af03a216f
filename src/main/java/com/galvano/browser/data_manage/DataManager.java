/*
 * Central singleton that builds the browser's data layer and runs its setup as one task on handler
 * thread 2. That task registers the version table's and five providers' database backends under
 * one database, registers two file backends, queues five data events in the dispatcher and
 * registers update handlers. It then loads and applies the events that are not yet ready. Ready
 * events are loaded and applied and update checks begin next, either at once or after five
 * seconds, depending on AppEnvironment.shouldUpdateNow. Two of the callbacks post to the same
 * thread, where the dispatcher clears or updates the events of the reported type.
 */
package com.galvano.browser.data_manage;

import android.content.Context;

import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.data_manage.manager.DataEventDispatcher;
import com.galvano.browser.data_manage.manager.IDataVerChange;
import com.galvano.browser.data_manage.manager.ThreadedDataManager;
import com.galvano.browser.data_manage.manager.db_manager.CompositeDbBackend;
import com.galvano.browser.data_manage.manager.db_manager.DbManager;
import com.galvano.browser.data_manage.manager.file_manager.FileBackendRegistry;
import com.galvano.browser.data_manage.manager.update.DefaultUpdateHandler;
import com.galvano.browser.data_manage.manager.update.INotifyUpdate;
import com.galvano.browser.data_manage.manager.update.IUpdateHandler;
import com.galvano.browser.data_manage.manager.update.UpdatePreferences;
import com.galvano.browser.data_manage.manager.update.UpdateManager;
import com.galvano.browser.data_manage.manager.ver_manager.DataVerManager;
import com.galvano.browser.data_manage.provider.extra.ExtraDataProvider;
import com.galvano.browser.data_manage.provider.keyword_sensitive.KeywordSensitiveProvider;
import com.galvano.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.galvano.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.galvano.browser.data_manage.provider.search_engine.SearchDataProvider;
import com.galvano.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IHistory;
import com.galvano.browser.model.impl.BookmarkDao;
import com.galvano.browser.model.impl.HistoryDao;

import java.util.Arrays;

public class DataManager extends ThreadedDataManager implements IDataVerChange, INotifyUpdate {
    /**
     * Shared by Settings, by the dispatcher's version checks and by initDatabase, which adds its
     * database backend first.
     */
    private DataVerManager dataVerManager = new DataVerManager(this);
    private SearchDataProvider searchDataProvider = new SearchDataProvider();
    private RecommendDataProvider recommendDataProvider = new RecommendDataProvider();
    private QuickAccessProvider quickAccessProvider = new QuickAccessProvider();
    private KeywordSensitiveProvider keywordSensitiveProvider = new KeywordSensitiveProvider();
    private WebAppIconProvider webAppIconProvider = new WebAppIconProvider();
    private ExtraDataProvider extraDataProvider = new ExtraDataProvider();

    /**
     * Created on the first getInstance call; the synchronized getter keeps concurrent first calls
     * from building two managers.
     */
    private static DataManager instance;
    private Settings settings = new Settings();
    private HistoryDao history;
    private BookmarkDao bookmarks;
    private UpdateManager updateManager;
    private DataEventDispatcher eventDispatcher;

    public synchronized static DataManager getInstance() {
        if (instance == null) instance = new DataManager();
        return instance;
    }

    private DataManager() {
    }
    /**
     * Hands setup to handler thread 2 and returns at once, unless it is called on that thread,
     * where setup runs inline; providers may not be ready when this returns.
     */
    public void init(final Context context) {
        startLoading(context);
    }

    /**
     * The applied data versions by type name: the version table, with the version last
     * downloaded as the fallback.
     */
    public class Settings {
        public String get(String key) {
            return dataVerManager.getVersion(key);
        }

        /**
         * A key missing from IUpdateHandler.TYPE_NAMES gives indexOf -1, which is passed on
         * unchanged to UpdatePreferences.getVersion.
         */
        public String getFallback(String key) {
            return UpdatePreferences.getInstance().getVersion(Arrays.asList(IUpdateHandler.TYPE_NAMES).indexOf(key));
        }

        public void put(String key, String value) {
            dataVerManager.insertVersion(key, value);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Built on first use with the application context; synchronization makes concurrent first
     * calls share one DAO, and getBookmarks works the same way.
     */
    public synchronized IHistory getHistory() {
        if (history == null) {
            history = new HistoryDao(getAppContext());
        }
        return history;
    }

    public synchronized IBookmark getBookmarks() {
        if (bookmarks == null) {
            bookmarks = new BookmarkDao(getAppContext());
        }
        return bookmarks;
    }

    public DataVerManager getDataVerManager() {
        return dataVerManager;
    }

    public SearchDataProvider getSearchDataProvider() {
        return searchDataProvider;
    }

    public RecommendDataProvider getRecommendDataProvider() {
        return recommendDataProvider;
    }

    public QuickAccessProvider getQuickAccessProvider() {
        return quickAccessProvider;
    }

    public WebAppIconProvider getWebAppIconProvider() {
        return webAppIconProvider;
    }

    public ExtraDataProvider getExtraDataProvider() {
        return extraDataProvider;
    }

    /**
     * The order matters: managers must exist before events load, events load before their versions
     * are applied, and dispatchStartup uses the update manager created in initManagers.
     */
    private void startLoading(final Context context) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                initManagers(context);
                loadStartupData();
                mergeStartupData();
                dispatchStartup();
            }
        });
    }

    //event dispatcher
    private void setupEventDispatcher() {
        // Each dispatcher pass walks the events in the order added here, so the default event is
        // handled before the providers' events.
        eventDispatcher = DataEventDispatcher.getInstance();
        eventDispatcher.addEvent(new com.galvano.browser.data_manage.provider.defaults.DefaultDataEvent());
        eventDispatcher.addEvent(searchDataProvider.getDataEvent());
        eventDispatcher.addEvent(recommendDataProvider.getDataEvent());
        eventDispatcher.addEvent(quickAccessProvider.getDataEvent());
        eventDispatcher.addEvent(keywordSensitiveProvider.getDataEvent());
    }

    //update manager
    private void setupUpdateManager() {
        // Registered before dispatchStartup calls loadVersions and checkUpdates on this same
        // manager.
        updateManager = UpdateManager.getInstance();
        updateManager.register(new DefaultUpdateHandler(6, this));
        // One handler for each type with a registered data event, so its update is requested.
        updateManager.register(new DefaultUpdateHandler(1, this));
        updateManager.register(new DefaultUpdateHandler(2, this));
        updateManager.register(new DefaultUpdateHandler(3, this));
        updateManager.register(new DefaultUpdateHandler(5, this));
    }

    //db manager
    private void initDatabase(Context context) {
        // One composite collects every backend so that all of them are registered together under
        // the single name data.db.
        CompositeDbBackend dbBackend = CompositeDbBackend.create();

        // data base version Manager
        dbBackend.add(dataVerManager.getDbBackend());

        dbBackend.add(searchDataProvider.getDbBackend());
        dbBackend.add(recommendDataProvider.getDbBackend());
        dbBackend.add(quickAccessProvider.getDbBackend());
        dbBackend.add(keywordSensitiveProvider.getDbBackend());
        dbBackend.add(webAppIconProvider.getDbBackend());

        DbManager dbManager = DbManager.getInstance(context);
        dbManager.register("data.db", dbBackend, 6);
    }

    /**
     * The web-app icon provider has both a database and a file backend; the extra-data provider
     * contributes only a file backend.
     */
    private void initFileManagers() {
        FileBackendRegistry.register(webAppIconProvider.getFileBackend());
        FileBackendRegistry.register(extraDataProvider.getFileBackend());
    }

    private void startUpdates() {
        updateManager.loadVersions();
    }

    // init
    private void initManagers(Context context) {
        // loadStartupData and mergeStartupData use eventDispatcher, which stays null until
        // setupEventDispatcher assigns it here.
        initDatabase(context);

        initFileManagers();

        setupEventDispatcher();

        setupUpdateManager();
    }

    private void dispatchStartup() {
        // Both branches run the same four steps: load and apply the ready events, load the update
        // versions, then check for updates.
        if (AppEnvironment.shouldUpdateNow()) {
            loadUpdateData();
            mergeUpdateData();
            startUpdates();
            updateManager.checkUpdates();
        } else {
            // Posted even when already on handler thread 2, so it always waits 5000 ms (1000 * 5)
            // in that thread's queue.
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUpdateData();
                    mergeUpdateData();
                    startUpdates();
                    updateManager.checkUpdates();
                }
            }, 1000 * 5);
        }
    }

    /**
     * For each not-ready event whose downloaded file exists and verifies, records the downloaded
     * version if it is newer or exempt from comparison; see DataEventDispatcher.tryApplyVersion.
     */
    public void mergeStartupData() {
        Logger.log("DataManager", "onMergre");
        eventDispatcher.updateNotReady();
    }

    public void loadStartupData() {
        Logger.log("DataManager", "onLoad");
        eventDispatcher.loadNotReady();
    }

    /**
     * The same check for events already ready; it runs only from dispatchStartup, after
     * loadUpdateData.
     */
    public void mergeUpdateData() {
        Logger.log("DataManager", "onMergre");
        eventDispatcher.updateReady();
    }

    public void loadUpdateData() {
        Logger.log("DataManager", "onLoad");
        eventDispatcher.loadReady();
    }

    /**
     * Posted to handler thread 2 so that clearing is ordered with the setup tasks there; each
     * event whose getDataType equals type gets onCleared.
     */
    @Override
    public void onVersionFound(final int type) {
        Logger.log("DataManager", "onNoUpdateNotify");
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                eventDispatcher.clearEventsOfType(type);
            }
        });
    }

    /**
     * Also posted to handler thread 2; matching events start updating from the file path stored
     * for that type, with the dispatcher as completion callback.
     */
    @Override
    public void onUpdateApplied(final int type) {
        Logger.log("DataManager", "onUpdateNotify");
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                eventDispatcher.applyUpdatesOfType(type);
            }
        });
    }

    /**
     * Unlike the other two callbacks, this runs on the caller's thread and passes only the new
     * version to the update manager.
     */
    @Override
    public void onVersionChanged(final int type, String from, final String to) {
        updateManager.updateVersion(type, to);
    }

}
