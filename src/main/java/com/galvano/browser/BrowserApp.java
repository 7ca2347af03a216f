package com.galvano.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvano.browser.core.kandroidwebview.CoreEnvImpl;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.HomeManager;
import com.galvano.browser.home.data.HomeIndex;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.task.TaskExecutor;

/**
 * The browser core singleton between KApplication and MainController: it owns the startup tasks,
 * the web engine environment and the home index, and hands data messages to the attached
 * controller.
 */
public class BrowserApp {
    /**
     * Message of the data manager: obj is a HomeIndex with the changed quick-access sites.
     */
    public static final int MSG_HOME_SITES_CHANGED = 2317;

    private static BrowserApp instance = null;

    private Context appContext;
    private StartupTasks startupTasks;
    private CoreEnvImpl core = new CoreEnvImpl();
    private MainController controller;
    private HomeIndex homeIndex = new HomeIndex();
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HOME_SITES_CHANGED:
                    if (msg.obj instanceof HomeIndex) {
                        homeIndex.setSites(((HomeIndex) msg.obj).getSites());
                    }
                    if (controller != null) {
                        controller.onHomeDataLoadFinished(homeIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BrowserApp(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new BrowserApp(context);
        }
    }

    public static BrowserApp getInstance() {
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.controller = null;
            instance = null;
        }
    }

    public static Context getAppContext() {
        return instance == null ? null : instance.appContext;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    /**
     * Main process only: starts the deferred startup work and the download manager.
     */
    public void register(Application application) {
        if (startupTasks == null) {
            startupTasks = new StartupTasks(application);
            startupTasks.scheduleStartup();
            startupTasks.initDownloadManager();
        }
    }

    public StartupTasks getStartupTasks() {
        return startupTasks;
    }

    public void attach(MainController mainController) {
        controller = mainController;
    }

    public void detach(MainController mainController, Activity activity) {
        if (controller == mainController) {
            controller = null;
        }
    }

    public MainController getController() {
        return controller;
    }

    public void onCreate(Bundle extra) {
        core.initialize(appContext, false);
    }

    public void onPostInit() {
        refreshHomeData();
    }

    /**
     * Run on the startup thread once the download manager is set up.
     */
    public void initInBackground() {
        if (controller != null) {
            PrefetchManager.startPrefetch();
        }
    }

    /**
     * Called on the startup thread; the web engine is set up on the main thread.
     */
    public void initCore() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                core.initialize(appContext, false);
            }
        });
    }

    public CoreEnvImpl getCore() {
        return core;
    }

    public CoreEnvImpl getCoreManager() {
        return core;
    }

    public CoreEnvImpl getWebViewFactory() {
        return core;
    }

    public DataManager getDataManager() {
        return DataManager.getInstance();
    }

    public HomeIndex getHomeIndex() {
        return homeIndex;
    }

    /**
     * Reads the search engines and the quick-access sites on the data manager's thread (handler 2,
     * after its startup loading) and hands the sites to the controller.
     */
    public void loadHomeData() {
        TaskExecutor.post(2, new Runnable() {
            @Override
            public void run() {
                homeIndex.setEngines(SearchEngineRepository.getSearchEngines(appContext));
                homeIndex.setDefaultEngines(SearchEngineRepository.buildDefaultEngines(appContext,
                        BrowserSettings.getInstance().getSearchEngineName()));
                HomeIndex index = new HomeIndex();
                index.setSites(getDataManager().getQuickAccessProvider().getDisplayItems());
                sendMessage(handler.obtainMessage(MSG_HOME_SITES_CHANGED, index));
            }
        });
    }

    /**
     * Starts the periodic refresh of the home data from the server.
     */
    public void refreshHomeData() {
        HomeManager.getInstance().startRefreshTimer();
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public boolean isQuickSiteAdded(String url) {
        return homeIndex.containsUrl(url);
    }

    public boolean hasUrl(String url) {
        return homeIndex.containsUrl(url);
    }

    public boolean hasTitle(String title) {
        return homeIndex.containsTitle(title);
    }

    public int getSiteCount() {
        return homeIndex.getSiteCount();
    }
}
