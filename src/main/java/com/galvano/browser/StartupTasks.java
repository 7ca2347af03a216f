/*
 * Spreads application startup work over time on a dedicated low-priority HandlerThread.
 * scheduleStartup initialises DataManager, either directly when AppEnvironment is ready or queued
 * on the startup thread otherwise, then queues the navigation start at 500 ms and core
 * initialisation at 5 s. initDownloadManager sets up downloads and network-status dispatch and
 * queues background initialisation 2 s later. All queued work runs serially on one looper in order
 * of due time, and postAtFront lets a caller jump ahead of everything queued.
 */
package com.galvano.browser;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.model.impl.manager.NavigationManager;
import com.galvano.browser.model.impl.manager.UpdateManagerNew;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.PrefsHelper;
import com.galvano.download_refactor.DefaultDownloadObserver;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.netstatus_manager.NetStatusDispatcher;

public class StartupTasks {
    private Context appContext;
    private StartupHandler handler;

    StartupTasks(Context context) {
        appContext = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("Startup");
        // Thread.MIN_PRIORITY + 1 is 2, below the normal priority of 5, so startup work yields to
        // foreground threads.
        thread.setPriority(Thread.MIN_PRIORITY + 1);
        thread.start();
        // Binding the handler to this thread's looper makes every handleMessage call run on the
        // startup thread.
        handler = new StartupHandler(thread.getLooper());
    }

    public void scheduleStartup() {
        if (!AppEnvironment.isReady()) {
            // Sent with no delay, so it runs before the 500 ms and 5 s messages queued below.
            handler.sendEmptyMessage(MSG_DELAY_INIT_DATAMANAGER);
        } else {
            DataManager.getInstance().init(appContext);
        }
        handler.sendEmptyMessageDelayed(MSG_DISPATCH_NON_ESSENTIAL_MESSAGES, 500);
        handler.sendEmptyMessageDelayed(MSG_CORE_INIT, 5000);
    }

    public void initDownloadManager() {
        DownloadService.getInstance().init(appContext);
        DownloadService.getInstance().addObserver(new DefaultDownloadObserver());

        // Network status is dispatched through TaskExecutor's handler, and the download service is
        // added as a delegate so it receives those status changes.
        NetStatusDispatcher.getInstance().init(appContext, TaskExecutor.getHandler(0));

        NetStatusDispatcher.getInstance().addDelegate(DownloadService.getInstance());
        if (handler != null) {
            // The 2 s delay counts from this call, not from scheduleStartup, so its order relative
            // to core init depends on when this is called.
            handler.sendEmptyMessageDelayed(MSG_BACKGROUND_INIT, 2000);
        }
    }

    /**
     * Runs the given task on the startup thread ahead of any queued messages.
     */
    public void postAtFront(Runnable r) {
        // A null task is ignored rather than posted.
        if (handler != null && r != null) {
            handler.postAtFrontOfQueue(r);
        }
    }

    private static final int MSG_CORE_INIT = 1102;
    private static final int MSG_BACKGROUND_INIT = 1103;
    private static final int MSG_DELAY_INIT_DATAMANAGER = 1105;
    private static final int MSG_DISPATCH_NON_ESSENTIAL_MESSAGES = 1109;
    private static final int MSG_IDLE_WORK = 402;

    private class StartupHandler extends Handler {
        StartupHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DELAY_INIT_DATAMANAGER: {
                DataManager.getInstance().init(appContext);
                break;
            }
            case MSG_DISPATCH_NON_ESSENTIAL_MESSAGES: {
                NavigationManager.getInstance().start();
                break;
            }
            case MSG_BACKGROUND_INIT: {
                BrowserApp.getInstance().initInBackground();

                LoadRequest.startLoading();

                onBackgroundReady();
                break;
            }
            // Caches and the update check run before the core is initialised, and the home screen
            // is shown only after both.
            case MSG_CORE_INIT: {
                runCoreInit();
                BrowserApp.getInstance().initCore();

                showHome();
                break;
            }
            }
        }
    }

    private void showHome() {
        com.galvano.browser.home.HomeManager.getInstance().show();
    }

    private void runCoreInit() {
        initCaches();
        checkForUpdates();
    }

    private void onBackgroundReady() {
    }

    private void initCaches() {
        LoadRequest.init();

        com.galvano.browser.cache.CacheInitializer.init();
    }

    private void checkForUpdates() {
        PrefsHelper prefsHelper = PrefsHelper.getInstance(appContext);
        // The stored flag makes the update check run once; it is marked right after check is
        // called, whatever that call's outcome.
        if (!prefsHelper.hasCheckedUpdate()) {
            UpdateManagerNew.check();
            prefsHelper.markUpdateChecked();
        }
    }
}
